package com.valtazo.RESTLayer.callbacks;

import com.valtazo.RESTLayer.marshalling.model.Educationals;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Answer to fetching educational resources: HTTPError carries the server's status, Error any other failure.
 */
public abstract class GetEducationalsCallback {
	public abstract void onGetEducationalsSuccess(Educationals educationals);

	public abstract void onGetEducationalsHTTPError(HTTPException exception);

	public abstract void onGetEducationalsError(Exception exception);
}
