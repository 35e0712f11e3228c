/*
 * Binds GsonHandler to DownloadedItems so responses parse into that type for subclasses.
 */
package de.calvivio.http;

import android.content.Context;

import de.calvivio.model.DownloadedItems;

public abstract class AucItemsHandler extends GsonHandler<DownloadedItems> {

	public AucItemsHandler(Context context) {
		super(context, DownloadedItems.class);
	}

}
