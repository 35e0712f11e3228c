/*
 * Base for screens that list auction items with paging and open an item's details on click. A
 * subclass supplies the root layout, which holds the list and a waiting view, and starts loading
 * through downloadAucItems. The first page replaces the adapter, and showAucItems stores the
 * server's total count and the root URL as keyed tags on the ListView. When scrolling stops at the
 * end, the scroll listener reads those tags and asks for the next page, which is then appended.
 * The pageLoading flag is set before that request and cleared when its handler finishes, so only
 * one next-page request is in flight at a time.
 */
package de.calvivio.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import de.calvivio.R;
import de.calvivio.http.AucDetailsHandler;
import de.calvivio.http.AucItemsHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.AuctionItem;
import de.calvivio.model.DownloadedItems;
import de.calvivio.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AucItemsFragment extends HeaderFragment implements AdapterView.OnItemClickListener {
    /**
     * Page size assumed when working out which page to request next.
     */
    private static final int ITEMS_ON_PAGE = 50;

    protected ListView aucItemsLayout;

    protected Gson gson;

    protected View waitingDlg;

    /**
     * True from a next-page request until its answer ends, so that scrolling to the end again in
     * between does not ask for the same page twice.
     */
    protected boolean pageLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateRoot(inflater);
        root.setBackgroundResource(R.drawable.back);

        aucItemsLayout = (ListView) root.findViewById(R.id.auc_items_list);
        aucItemsLayout.setOnItemClickListener(this);
        ScrollListener listener = new ScrollListener();
        aucItemsLayout.setOnScrollListener(listener);
        // Starts with an empty adapter so the list has one before the first download arrives.
        AucItemsAdapter adapter = new AucItemsAdapter(host, new ArrayList<AuctionItem>());
        aucItemsLayout.setAdapter(adapter);

        waitingDlg = root.findViewById(R.id.waiting);
        waitingDlg.setVisibility(View.GONE);
        gson = GsonUtils.getGson();

        return root;
    }

    protected abstract View inflateRoot(LayoutInflater inflater);

    /**
     * Loads page 1 and replaces the current rows.
     */
    protected void downloadAucItems(final String url) {
        final boolean appendItems = false;
        int pageNumber = 1;
        downloadAucItems(url, pageNumber, appendItems);
    }

    protected void downloadAucItems(final String url, int pageNumber, final boolean appendItems) {
        // The page parameter is appended with "&", so url must already carry a query string; for
        // example "…?q=x" with page 3 gives "…?q=x&page=3".
        final String pageUrl = url + "&page=" + pageNumber;

        AucItemsHandler handler = new AucItemsHandler(host) {

            @Override
            public void onSuccess(DownloadedItems downloadedItems) {
                // Passes on the base url, not pageUrl, so the root URL tag never gains a page
                // parameter.
                onSuccessDownload(url, appendItems, downloadedItems);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after super.onFinish, releasing the guard so a later scroll to the end can
                // request another page.
                pageLoading = false;
            }
        };

        RequestUtils.getInstance().getAucItems(pageUrl, handler);
    }

    /**
     * Hook that subclasses can override; by default it just shows the result.
     */
    protected void onSuccessDownload(final String url, final boolean appendItems, final DownloadedItems result) {
        showItems(url, appendItems, result);
    }

    protected void showItems(final String url, final boolean appendItems, final DownloadedItems result) {
        Log.d("egun", "AucItemsFragment showItems called: " + url);
        List<AuctionItem> aucData = result.getAucData();

        // A response without item data is treated as an empty page.
        if (aucData == null) {
            aucData = Collections.emptyList();
        }

        if (appendItems) {
            appendItems(aucData);
        } else {
            showAucItems(aucData, url, result.getAucCount());
        }
    }

    protected void showEmptyAucItems() {
        // A total of 0 means the scroll listener never requests more pages, because 0 is never
        // above the row count.
        showAucItems(Collections.<AuctionItem> emptyList(), null, 0);
    }

    protected void showAucItems(List<AuctionItem> items, final String rootUrl, final int totalCount) {
        // Replacing rather than clearing the adapter drops all earlier rows and returns the list
        // to its top.
        AucItemsAdapter adapter = new AucItemsAdapter(host, items);
        aucItemsLayout.setAdapter(adapter);
        // Keyed tags are stored apart from the view's plain tag, so the plain tag set in
        // onScrollStateChanged does not overwrite them.
        aucItemsLayout.setTag(R.string.total_items_count_tag, totalCount);
        aucItemsLayout.setTag(R.string.root_url_tag, rootUrl);
    }

    protected void appendItems(List<AuctionItem> itemsToAppend) {
        // The cast requires the current adapter to be an AucItemsAdapter, which onCreateView and
        // showAucItems both set.
        AucItemsAdapter adapter = (AucItemsAdapter) aucItemsLayout.getAdapter();
        adapter.addAll(itemsToAppend);
    }

    protected void showDetails(AuctionDetailsResponse details) {
        host.showDetails(details);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
        AuctionItem item = (AuctionItem) adapterView.getItemAtPosition(pos);
        // The handler shows the fetched details through the host; this fragment keeps no state for
        // it.
        AucDetailsHandler handler = new AucDetailsHandler(host) {

            @Override
            public void onSuccess(AuctionDetailsResponse details) {
                showDetails(details);
            }

        };

        RequestUtils.getInstance().getDetailsById(getActivity(), item.getId(), handler);
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        /**
         * The last values passed to onScroll, kept so onScrollStateChanged can tell whether the
         * list end is visible.
         */
        int firstVisibleItem;
        int visibleItemCount;
        int totalItemCount;

        // loads the next page once scrolling stops at the end of the list
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // For example, with first 45, visible 5 and total 50, the sum 50 reaches the total, so
            // an idle stop here counts as the end.
            final boolean end = firstVisibleItem + visibleItemCount >= totalItemCount && scrollState == SCROLL_STATE_IDLE;
            if (end) {
                onScrollEnds(view);
            }

            // Stores in the list's plain tag whether rows were visible and the stop was not at the
            // end.
            view.setTag(visibleItemCount > 0 && !end);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }

        void onScrollEnds(AbsListView view) {
            if (view.getAdapter() != null) {
                // Counts the rows actually in the adapter, including appended pages.
                int itemCount = view.getAdapter().getCount();
                Integer totalItemsCount = (Integer) aucItemsLayout.getTag(R.string.total_items_count_tag);

                // The total tag is null until showAucItems runs. More pages are requested only
                // while the server total exceeds the rows already loaded and no page is loading.
                if (totalItemsCount != null && totalItemsCount > itemCount && !pageLoading) {
                    // Integer division on full pages. For example, 100 loaded rows give 2 pages,
                    // so page 3 is requested.
                    int loadedPages = itemCount / ITEMS_ON_PAGE;
                    int pageNumber = loadedPages + 1;

                    String rootUrl = (String) aucItemsLayout.getTag(R.string.root_url_tag);
                    final boolean appendItems = true;
                    // Set before the request starts; the handler's onFinish clears it.
                    pageLoading = true;
                    downloadAucItems(rootUrl, pageNumber, appendItems);
                }
            }
        }
    }

}
