/*
 * Parses each response into AuctionDetailsResponse through GsonHandler and leaves handling of the
 * parsed result to subclasses.
 */
package de.calvivio.http;

import android.content.Context;

import de.calvivio.model.AuctionDetailsResponse;

public abstract class AucDetailsHandler extends GsonHandler<AuctionDetailsResponse> {

	public AucDetailsHandler(Context context) {
		super(context, AuctionDetailsResponse.class);
	}

    @Override
	public abstract void onSuccess(final AuctionDetailsResponse response);

}
