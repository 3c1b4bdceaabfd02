package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.marshalling.model.Goals;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to fetching goals: HTTPError carries the server's status, Error any other failure.
 */
public abstract class GetGoalsCallback {
	public abstract void onGetGoalsSuccess(Goals goals);

	public abstract void onGetGoalsHTTPError(HTTPException exception);

	public abstract void onGetGoalsError(Exception exception);
}
