/*
 * Shows the auction items of one chosen category and offers a header link to its subcategories
 * when it has any. `showItems` stores the category and its level's paths, then downloads items
 * from a URL built from the category index. Swipe-to-refresh, `reload`, `onClick` and
 * `showDetails` all use the stored category, so `showItems` must run first. Back navigation reads
 * the parent level's list and re-shows the entry whose child path equals the current path, moving
 * up one level per press.
 */
package de.calvivio.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.AuctionItem;
import de.calvivio.model.ShoppingCategoriesList;
import de.calvivio.model.ShoppingCategory;

import java.util.List;

public class CategoryItemsFragment extends ReloadItemsFragment implements View.OnClickListener, IBackCallback {
    private ShoppingCategory category;
    private String catParentPath;
    private String currentPath;
    private SwipeRefreshLayout swipeContainer;
    private TextView itemsCount;
    private View categoryView;
    private View divider;

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.category_items_fragment, null);
        itemsCount = (TextView)root.findViewById(R.id.items_count);
        itemsCount.setText("");
        categoryView = root.findViewById(R.id.category_layout);
        categoryView.setOnClickListener(this);
        divider = root.findViewById(R.id.divider);
        TextView catText = ((TextView)categoryView.findViewById(R.id.category));
        catText.setText(host.getString(R.string.categories_text));

        swipeContainer = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the new download is started by `reload`.
                swipeContainer.setRefreshing(false);
                Log.d("egun", "onRefresh called");
                reload();
            }
        });
        return root;
    }

    public void showItems(ShoppingCategory category, String parentPath, String currentPath) {

        this.category = category;
        title.setText(category.getName());
        this.catParentPath = parentPath;
        this.currentPath = currentPath;
        // the subcategories link is only offered when the category has children
        if (category.getChild() != null) {
            categoryView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space in the layout while the divider is removed entirely.
            categoryView.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.GONE);
        }
        downloadAucItems(RequestUtils.getInstance().createCatItemsUrl(category.getCategoryIndex()));

    }

    @Override
    protected void showAucItems(List<AuctionItem> items, String url, int auctionsCount) {
        // The count is the server's total (`auctionsCount`), not the size of the list, so 20
        // loaded items can show "350".
        String allItemsText = getActivity().getString(R.string.items_count, auctionsCount);
        itemsCount.setText(allItemsText);
        super.showAucItems(items, url, auctionsCount);
    }

    @Override
    public void onClick(View v) {
        Log.d("egun", "clicked: "+v.getId());
        // The child path is read through the host; a null result leaves the screen unchanged.
        ShoppingCategoriesList subcategories = host.readCategories(category.getChild());
        if (subcategories != null) {
            host.showCategories(subcategories);
        }
    }

    @Override
    protected void showDetails(AuctionDetailsResponse result) {

        host.showDetails(result, category.getName());
    }

    @Override
    public boolean onBackPressed() {

        // Entered from the root level, so there is nothing to climb to; the press is still
        // consumed.
        if(catParentPath ==null) {
            return true;
        }

        // show the items of the parent level's category whose children are the current level
        ShoppingCategoriesList scl = host.readCategories(catParentPath);
        // Example: with `currentPath` "a/b", the parent-level entry whose child is "a/b" is shown
        // with that list's own parent and current paths, ready for the next back press.
        for (ShoppingCategory sc : scl.getCategories()) {
            String childPath = sc.getChild();
            if (childPath!=null && childPath.equals(currentPath)) {
                showItems(sc, scl.getParent(), scl.getCurrent());
            }
        }

        return true;
    }

    @Override
    protected void reload() {
        // Re-runs `showItems` with the stored state, which downloads the items again.
        showItems(category, catParentPath, currentPath);
        Log.d("egun","protected void reload() ");
    }
}
