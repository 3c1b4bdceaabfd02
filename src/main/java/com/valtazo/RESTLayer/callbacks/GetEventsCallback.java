package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to fetching events: HTTPError carries the server's status, Error any other failure.
 */
public abstract class GetEventsCallback {
	public abstract void onGetEventsSuccess(Events events);

	public abstract void onGetEventsHTTPError(HTTPException exception);

	public abstract void onGetEventsError(Exception exception);
}
