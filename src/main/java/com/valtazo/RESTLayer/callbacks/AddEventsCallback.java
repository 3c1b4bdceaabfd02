package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to adding events: HTTPError carries the server's status, Error any other failure.
 */
public abstract class AddEventsCallback {
	public abstract void onAddEventsSuccess();

	public abstract void onAddEventsHTTPError(HTTPException exception);

	public abstract void onAddEventsError(Exception exception);
}
