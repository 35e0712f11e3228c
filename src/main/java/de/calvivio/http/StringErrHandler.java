/*
 * Binds ErrorHandler to UserSellInfo as the success type and StringMsg as the error type, and
 * decides which replies count as errors.
 */
package de.calvivio.http;

import android.content.Context;
import android.util.Log;

import de.calvivio.model.StringMsg;
import de.calvivio.model.UserSellInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringErrHandler extends ErrorHandler<UserSellInfo, StringMsg> {
	public StringErrHandler(Context context) {
		super(context, UserSellInfo.class, StringMsg.class);
	}

	@Override
	public boolean hasError(String response) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

		// Text that does not parse as a JSON object, or an object holding errors, counts as an
		// error.
		return (jsonObject == null) || jsonObject.has("errors");
	}
}
