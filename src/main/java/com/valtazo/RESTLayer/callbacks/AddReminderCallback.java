package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to adding reminders: HTTPError carries the server's status, Error any other failure.
 */
public abstract class AddReminderCallback {
	public abstract void onAddReminderSuccess();

	public abstract void onAddReminderHTTPError(HTTPException exception);

	public abstract void onAddReminderError(Exception exception);
}
