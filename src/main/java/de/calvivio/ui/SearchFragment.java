/*
 * Runs a keyword search over auction items and shows the results in the list inherited from
 * AucItemsFragment. The search button, the keyboard's search action and pull-to-refresh all read
 * the text field and call search. search locks the input, hides the keyboard, builds the search
 * URL and starts the download. Each page is fetched asynchronously through RequestUtils with a
 * SearchResHandler whose callbacks route results back: non-empty results go to onSuccessDownload,
 * empty ones to showEmptyAucItems, and onFinishDownload re-enables input and clears pageLoading.
 * showAucItems writes into the title view that createHeader sets up.
 */
package de.calvivio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.http.SearchResHandler;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.AuctionItem;
import de.calvivio.model.DownloadedItems;

import java.util.List;

public class SearchFragment extends AucItemsFragment implements OnClickListener, OnEditorActionListener
{
	protected SwipeRefreshLayout swipeContainer;
	private EditText searchWordView;
	private View searchBtn;
	private TextView title;
	/**
	 * Hidden as soon as a download starts and never shown again in this class.
	 */
	private View hint;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		searchBtn = root.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		
		searchWordView = (EditText) root.findViewById(R.id.search_word);
		searchWordView.setOnEditorActionListener(this);
		// Single-line text plus IME_ACTION_SEARCH gives the keyboard a search key, whose press
		// arrives in onEditorAction.
		searchWordView.setInputType(InputType.TYPE_CLASS_TEXT);
		searchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		this.swipeContainer = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The spinner is stopped at once rather than when the download ends; the search
				// then reruns with whatever text is in the field.
				swipeContainer.setRefreshing(false);
				Log.d("egun", "onRefresh called");
				search(searchWordView.getText().toString());
			}
		});
		
		hint = root.findViewById(R.id.hint);
		
		return root;
	}
	
	
	@Override
	protected View inflateRoot(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.fragment_search, null);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// The null check covers calls that arrive before onCreateView has found the text field.
		if (hidden && searchWordView != null)
		{
			hideKeyboard(searchWordView);
		}
	}
	
	
	private void hideKeyboard(EditText view)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	private void search(String keyword)
	{
		// The field and button stay disabled until onSearchFinish runs at the end of the download,
		// so no second search can be started from them meanwhile.
		enableInput(false);
		hideKeyboard(searchWordView);
		String url = createSearchUrl(keyword);
		downloadAucItems(url);
	}
	
	@Override
	protected void downloadAucItems(String url)
	{
		// Only the one-argument variant hides the hint; paged loads call the three-argument
		// variant directly.
		hint.setVisibility(View.GONE);
		super.downloadAucItems(url);
	}
	
	@Override
	protected void downloadAucItems(final String url, int pageNum, final boolean append)
	{
		// The page is joined with "&", so the base URL must already carry a query part; page 2 of
		// a base ending in "?q=x" becomes "?q=x&page=2".
		String urlWithPage = url + "&page=" + pageNum;
		SearchResHandler searchRes = new SearchResHandler(host, waitingDlg)
		{
			@Override
			public void onAucItemsCreated(DownloadedItems items)
			{
				// A zero auction count counts as no results, and the list shows its empty state
				// instead of the items.
				if (items.getAucCount() != 0)
				{
					SearchFragment.this.onSuccessDownload(url, append, items);
				}
				else
				{
					SearchFragment.this.showEmptyAucItems();
				}
			}
			
			@Override
			public void onAucDetailsCreated(AuctionDetailsResponse details)
			{
				SearchFragment.this.host.showDetails(details);
			}
			
			@Override
			public void onFinishDownload()
			{
				// Runs after each download and frees the input and the page-loading flag for the
				// next request.
				SearchFragment.this.onSearchFinish();
			}
		};
		RequestUtils.getInstance().asyncDownload(urlWithPage, searchRes);
	}
	
	
	private void enableInput(boolean enable)
	{
		searchWordView.setEnabled(enable);
		searchBtn.setEnabled(enable);
	}
	
	private void onSearchFinish()
	{
		enableInput(true);
		// Inherited flag; clearing it allows the next page to be requested.
		pageLoading = false;
	}
	
	private AuctionDetailsResponse createDetails(String resp)
	{
		return gson.fromJson(resp, AuctionDetailsResponse.class);
	}
	
	@Override
	protected void showAucItems(List<AuctionItem> items, String rootUrl, int totalCount)
	{
		super.showAucItems(items, rootUrl, totalCount);
		// The header title changes from the search title to the total hit count, formatted by the
		// items_count string resource.
		String titleText = getString(R.string.items_count, totalCount);
		title.setText(titleText);
	}
	
	
	private String createSearchUrl(String keyword)
	{
		return RequestUtils.getInstance().createSearchUrl(keyword);
	}
	
	@Override
	public void onClick(View v)
	{
		search(searchWordView.getText().toString());
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// The keyboard's search action, or an Enter key event reported as IME_NULL, starts a search;
		// any other action returns false so the editor handles it itself.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| event != null && actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			search(searchWordView.getText().toString());
			return true;
		}
		return false;
	}
	
	@Override
	protected View createHeader()
	{
		View result = View.inflate(getActivity(), R.layout.ab_text_and_btn, null);
		
		title = (TextView) result.findViewById(R.id.ab_title_tv);
		// Shown until the first results replace it with the count.
		title.setText(getActivity().getString(R.string.search_title));
		
		result.findViewById(R.id.ab_erweitert_ibtn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAdvancedSearch();
			}
		});
		
		return result;
	}
	
	
	private void showAdvancedSearch()
	{
		// Advanced search is not built natively; the host loads its URL instead.
		host.loadUrl(RequestUtils.ADVANCED_SEARCH);
	}
}
