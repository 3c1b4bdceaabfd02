package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to modifying a reminder: HTTPError carries the server's status, Error any other failure.
 */
public abstract class ModifyReminderCallback {
	public abstract void onModifyReminderSuccess();

	public abstract void onModifyReminderHTTPError(HTTPException exception);

	public abstract void onModifyReminderError(Exception exception);
}
