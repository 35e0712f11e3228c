package de.calvivio.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.calvivio.utils.GsonUtils;

import org.apache.http.Header;

/**
 * Superclass for response handlers which must check whether the JSON result
 * may contain an error message.
 * 
 * @param <Result>
 *            class to create from JSON response
 * @param <Error>
 *            class to create from JSON error response
 */
public abstract class ErrorHandler<Result, Error> extends GsonHandler<Result> {

	private Class<Error> errorClass;

	/**
	 * errorClass is the type the body is parsed into when hasError reports an error.
	 */
	public ErrorHandler(Context context, Class<Result> resultClass, Class<Error> errorClass) {
		super(context, resultClass);
		this.errorClass = errorClass;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		// hasError decides the route, so the body is parsed as either Result or Error, never as
		// both.
		if (!hasError(responseString)) {
			super.onSuccess(statusCode, headers, responseString);
		} else {
			onJsonError(responseString);
		}
	}

	private void onJsonError(String json) {
		Gson gson = GsonUtils.getGson();
		try {
			// If the error JSON itself is malformed, only the generic failure toast is shown.
			onJsonError(gson.fromJson(json, errorClass));
		} catch (JsonSyntaxException e1) {
			Log.e(getClass().getName(), e1.getMessage(), e1);
			onFailure();
		}
	}


	public abstract void onJsonError(Error error);

	/**
	 * Receives the raw body before any parsing; it must not rely on the body being valid JSON.
	 */
	public abstract boolean hasError(String responseString);

}
