package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to adding a clinical condition: HTTPError carries the server's status, Error any other failure.
 */
public abstract class AddConditionCallback {
	public abstract void onAddConditionSuccess();

	public abstract void onAddConditionHTTPError(HTTPException exception);

	public abstract void onAddConditionError(Exception exception);
}
