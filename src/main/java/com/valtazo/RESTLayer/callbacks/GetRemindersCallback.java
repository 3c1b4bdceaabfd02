package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.marshalling.model.Reminders;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to fetching reminders: HTTPError carries the server's status, Error any other failure.
 */
public abstract class GetRemindersCallback {
	public abstract void onGetRemindersSuccess(Reminders reminders);

	public abstract void onGetRemindersHTTPError(HTTPException exception);

	public abstract void onGetRemindersError(Exception exception);
}
