/*
 * Turns a text HTTP response into an object of the given class with the shared Gson instance, and
 * shows a progress dialog from the start to the finish of the request. The text onSuccess parses
 * the body and passes the object to the abstract onSuccess(E), or calls onFailure to show a toast
 * when parsing yields null.
 */
package de.calvivio.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.calvivio.R;
import de.calvivio.utils.GsonUtils;

import org.apache.http.Header;

public abstract class GsonHandler<E> extends InternetDownloadHandler {

    private ProgressDialog waiting;
	private Class<E> createdClass;

	public GsonHandler(Context context, Class <E>createdClass) {
		super(context);
		this.createdClass = createdClass;
	}

	@Override
	public void onStart() {
		super.onStart();
		String waitingMessage = context.getString(R.string.waiting_please);
        waiting = ProgressDialog.show(context, "", waitingMessage);
	}

	@Override
	public void onFinish() {
		super.onFinish();
		// Needs onStart to have run first, since waiting is assigned only there.
		waiting.dismiss();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		super.onSuccess(statusCode, headers, responseString);

		E downloaded = createJson(responseString);
		if (downloaded != null) {
			onSuccess(downloaded);
		} else {
			onFailure();
		}
	}

	public E createJson(String responseString) {
		Gson gson = GsonUtils.getGson();
		// Null is returned both on a syntax error and on an empty body, which Gson maps to null.
		E downloaded = null; 
		try {
			downloaded = gson.fromJson(responseString, createdClass);
		} catch (JsonSyntaxException e1) {
			Log.e(getClass().getName(), e1.getMessage(), e1);
		}
		return downloaded;
	}

	public void onFailure() {
		Toast toast = Toast.makeText(context, R.string.load_page_failed, Toast.LENGTH_LONG);
		toast.show();
	}

	public abstract void onSuccess(E downloaded);
}
