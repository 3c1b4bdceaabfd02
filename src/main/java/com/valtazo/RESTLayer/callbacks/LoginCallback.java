package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to signing in: success hands the user read from the server, not yet saved (its login()
 * saves it); HTTPError carries the server's status, Error any other failure.
 */
public abstract class LoginCallback {
	public abstract void onLoginSuccess(UserDBEntry user);

	public abstract void onLoginHTTPError(HTTPException exception);

	public abstract void onLoginError(Exception exception);
}
