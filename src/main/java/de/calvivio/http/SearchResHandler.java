/*
 * Abstract download handler that parses a JSON reply and routes it to one of two callbacks,
 * auction details or a list of auction items. onSuccess decides by keys: a reply holding aucCount
 * or errors goes to the list, any other JSON object goes to details, and text that is not a JSON
 * object calls onFailure, which by default shows a toast. onFinish runs the parent's finish step
 * before the subclass's onFinishDownload.
 */
package de.calvivio.http;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import de.calvivio.R;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.DownloadedItems;
import de.calvivio.utils.GsonUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchResHandler extends InternetDownloadHandler {

	public SearchResHandler(Context context, View progressBar) {
		super(context, progressBar);
	}

	@Override
	public void onFinish() {
		super.onFinish();
		onFinishDownload();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		// The reply is parsed twice: once here to inspect its keys, then again by Gson into the
		// chosen model.
		JSONObject jsonObject = createJSONObject(response);
		if (jsonObject == null) {
			onFailure();
		} else if (isDetails(jsonObject)) {
			createAucDetails(response);
		} else {
			createAucItems(response);
		}
	}

	public abstract void onFinishDownload();

	public void createAucDetails(String response) {
		Gson gson = GsonUtils.getGson();
		AuctionDetailsResponse auctionDetails = gson.fromJson(response, AuctionDetailsResponse.class);
		onAucDetailsCreated(auctionDetails);
	}

	public void createAucItems(String response) {
		Gson gson = GsonUtils.getGson();
		DownloadedItems items = gson.fromJson(response, DownloadedItems.class);
		onAucItemsCreated(items);
	}

	private JSONObject createJSONObject(String response) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

		return jsonObject;
	}

	private boolean isDetails(JSONObject jsonObject) {
		// A reply with errors counts as a list, so error replies reach onAucItemsCreated.
		return !jsonObject.has("aucCount") && !jsonObject.has("errors");
	}

	public abstract void onAucDetailsCreated(AuctionDetailsResponse auctionDetails);

	public abstract void onAucItemsCreated(DownloadedItems items);

	public void onFailure() {
		Toast.makeText(context, R.string.load_page_failed, Toast.LENGTH_LONG).show();
	}
}
