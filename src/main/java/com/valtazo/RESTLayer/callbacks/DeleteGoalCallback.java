package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to deleting a goal: HTTPError carries the server's status, Error any other failure.
 */
public abstract class DeleteGoalCallback {
	public abstract void onDeleteGoalSuccess();

	public abstract void onDeleteGoalHTTPError(HTTPException exception);

	public abstract void onDeleteGoalError(Exception exception);
}
