/*
 * Shows auction items for a named mode. The download URL is built from the mode and fetched
 * through the inherited list code. The mode is kept so the header's reload button and a swipe-down
 * both repeat the same request. Each result's total count is written into the count label before
 * the list is drawn.
 */
package de.calvivio.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionItem;

import java.util.List;

public class ModeItemsFragment extends ReloadItemsFragment {

    /**
     * Set by showItems and read by reload. It is null until the first showItems call.
     */
    private String mode;

    private TextView itemsCount;
    protected SwipeRefreshLayout swipeContainer;

    public ModeItemsFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        itemsCount = (TextView) root.findViewById(R.id.items_count);

        swipeContainer = (SwipeRefreshLayout)root.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once instead of being held for the duration of
                // the download that reload starts.
                swipeContainer.setRefreshing(false);
                Log.d("egun","onRefresh called");
                reload();
            }
        });
        return root;
    }

    private void showItems(String mode){
        this.mode = mode;
        Log.d("egun","reload called with mode: "+mode);
        String url = RequestUtils.getInstance().createModeItemsUrl(mode);
        downloadAucItems(url);
    }

    public void showItems(String mode, String title) {
        // title comes from the header that ReloadItemsFragment builds, so the header must exist
        // before this is called.
        this.title.setText(title);
        showItems(mode);
    }

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        return inflater.inflate(R.layout.mode_items_fragment, null);
    }

    @Override
    protected void showAucItems(final List<AuctionItem> items,
            String rootUrl, int allCount) {
        // allCount is the total the server reported, not the size of items. For example, 42 is
        // formatted into the items_count string as 42.
        String countStr = getActivity().getString(R.string.items_count, allCount);
        itemsCount.setText(countStr);
        super.showAucItems(items, rootUrl, allCount);
    }

    @Override
    protected void reload() {
        Log.d("egun","reload called here: "+mode);
        // Repeats the last request by rebuilding its URL from the stored mode.
        showItems(mode);
    }

}
