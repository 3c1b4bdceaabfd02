package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to adding goals: HTTPError carries the server's status, Error any other failure.
 */
public abstract class AddGoalCallback {
	public abstract void onAddGoalSuccess();

	public abstract void onAddGoalHTTPError(HTTPException exception);

	public abstract void onAddGoalError(Exception exception);
}
