/*
 * Lists the auctions of one seller. showSellerItems stores the seller's nick, builds the seller
 * URL and starts the download through the inherited machinery. When items arrive, showItems puts
 * the server's search display text into the inherited title, and showAucItems writes the total
 * count into the items_count view. reload repeats the request for the stored nick, so
 * showSellerItems must have been called before a reload.
 */
package de.calvivio.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionItem;
import de.calvivio.model.DownloadedItems;

import java.util.List;

public class SellerItemsFragment extends ReloadItemsFragment
{
	private TextView itemsCount;
	/**
	 * Kept so that reload can rebuild the same request.
	 */
	private String sellerNick;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		itemsCount = (TextView) root.findViewById(R.id.items_count);
		
		return root;
	}
	
	@Override
	protected View inflateRoot(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.mode_items_fragment, null);
	}
	
	
	public void showSellerItems(String sellerNick)
	{
		this.sellerNick = sellerNick;
		String url = RequestUtils.getInstance().createSellerItemsUrl(sellerNick);
		downloadAucItems(url);
	}
	
	@Override
	protected void showItems(String url, boolean append, DownloadedItems items)
	{
		title.setText(items.getSearchDisplay());
		super.showItems(url, append, items);
	}

	@Override
	protected void showAucItems(List<AuctionItem> items, String rootUrl, int totalCount)
	{
		// The count text is set before the superclass fills the list.
		itemsCount.setText(getActivity().getString(R.string.items_count, totalCount));
		super.showAucItems(items, rootUrl, totalCount);
	}
	
	@Override
	protected void reload()
	{
		Log.d("egun", "downloadAucItems(reloadUrl);");
		showSellerItems(sellerNick);
	}
}
