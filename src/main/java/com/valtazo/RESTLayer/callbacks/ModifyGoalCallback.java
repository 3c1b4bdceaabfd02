package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to modifying a goal: HTTPError carries the server's status, Error any other failure.
 */
public abstract class ModifyGoalCallback {
	public abstract void onModifyGoalSuccess();

	public abstract void onModifyGoalHTTPError(HTTPException exception);

	public abstract void onModifyGoalError(Exception exception);
}
