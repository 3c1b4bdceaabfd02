package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to deleting a reminder: HTTPError carries the server's status, Error any other failure.
 */
public abstract class DeleteReminderCallback {
	public abstract void onDeleteReminderSuccess();

	public abstract void onDeleteReminderHTTPError(HTTPException exception);

	public abstract void onDeleteReminderError(Exception exception);
}
