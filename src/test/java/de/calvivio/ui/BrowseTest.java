/*
 * Runs MainActivity against MarketServer and checks the browse screens. It covers the category
 * tree with its back navigation, and the last-minute list with its row layout and view recycling.
 * It also covers paging a category list by scrolling, with reload and swipe-to-refresh both
 * returning to the first page. Fragments are found by their tag, and the shown one is read through
 * TabsTest.shownTag.
 */
package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.model.AuctionItem;
import de.calvivio.model.ShoppingCategory;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity main;

    @Before
    public void start() {
        // Called for its side effect: the server must be listening before the activity sends any
        // request.
        Market.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ListView list(MainActivity main, String tag) {
        // A missing tag makes findFragmentByTag return null, so the chained call throws a
        // NullPointerException.
        return (ListView) main.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.auc_items_list);
    }

    static String text(MainActivity main, String tag, int id) {
        return ((TextView) main.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesOpenTheirItemsAndLevels() {
        main.findViewById(R.id.fr_home_kaufen_btn).performClick();
        assertEquals("shopping_categories", TabsTest.shownTag(main));
        // The categories fragment's root view is itself the ListView.
        ListView categories = (ListView) main.getFragmentManager().findFragmentByTag("shopping_categories").getView();
        assertEquals(5, categories.getAdapter().getCount());
        assertEquals("Antiquitäten", ((ShoppingCategory) categories.getAdapter().getItem(0)).getName());

        // With a null view, performItemClick still hands the position to the click listener.
        // Position 1 has a sublevel, which the category bar opens, and the first entry there is
        // Romane.
        categories.performItemClick(null, 1, 0);
        assertEquals("category_items", TabsTest.shownTag(main));
        main.findViewById(R.id.category_layout).performClick();
        assertEquals("shopping_categories", TabsTest.shownTag(main));
        assertEquals("Romane", ((ShoppingCategory) categories.getAdapter().getItem(0)).getName());

        // Position 0 of the sublevel is a leaf category with one item, which loads asynchronously.
        categories.performItemClick(null, 0, 0);
        ListView items = list(main, "category_items");
        Market.waitFor(() -> items.getAdapter().getCount() == 1);
        assertEquals("Roman Der Zauberberg", ((AuctionItem) items.getAdapter().getItem(0)).getTitle());
        assertEquals("1 Artikel", text(main, "category_items", R.id.items_count));

        // Back steps through the history: first to the sublevel, then to the items screen, after
        // which the shared list again holds the five top-level categories.
        main.onBackPressed();
        assertEquals("shopping_categories", TabsTest.shownTag(main));
        main.onBackPressed();
        assertEquals("category_items", TabsTest.shownTag(main));
        assertEquals(5, categories.getAdapter().getCount());
    }

    @Test
    public void lastMinuteListShowsRowsSoonestFirst() {
        main.findViewById(R.id.fr_home_last_min_iv).performClick();
        ListView items = list(main, "last_items");
        Market.waitFor(() -> items.getAdapter().getCount() > 0);
        assertEquals("67 Artikel", text(main, "last_items", R.id.items_count));
        // A null convertView makes the adapter inflate a fresh row.
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Laptop Notebook 15 Zoll", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The time left depends on the clock, so only its form, minutes then seconds, is checked.
        assertTrue(((TextView) row.findViewById(R.id.min_bid_fees)).getText().toString().matches("\\d+m \\d+s"));
        // String.format uses the default locale, so the decimal separator matches the row's.
        assertEquals(String.format("%.2f €", 210f), ((TextView) row.findViewById(R.id.price)).getText().toString());
        assertEquals("Sofortkauf", ((TextView) row.findViewById(R.id.direct_purpose)).getText().toString());
        assertEquals("7 Gebote", ((TextView) row.findViewById(R.id.rates_number)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ewb).getVisibility());

        // The row built for a waiting item is passed as convertView for the laptop, whose buynow
        // is now null. The adapter must therefore rewrite the title and clear the buy-now label on
        // the reused view.
        AuctionItem waiting = new AuctionItem();
        waiting.setWaiting(true);
        AuctionItem laptop = (AuctionItem) items.getAdapter().getItem(0);
        laptop.setBuynow(null);
        AucItemsAdapter adapter = new AucItemsAdapter(main, Arrays.asList(waiting, laptop));
        View recycled = adapter.getView(1, adapter.getView(0, null, items), items);
        assertEquals("Laptop Notebook 15 Zoll", ((TextView) recycled.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.direct_purpose)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndReloadStartsAgain() throws Exception {
        main.findViewById(R.id.fr_home_kaufen_btn).performClick();
        ListView categories = (ListView) main.getFragmentManager().findFragmentByTag("shopping_categories").getView();
        categories.performItemClick(null, 3, 0);
        ListView items = list(main, "category_items");
        // The category at position 3 holds 60 items, and the first page brings 50 of them.
        Market.waitFor(() -> items.getAdapter().getCount() == 50);
        assertEquals("60 Artikel", text(main, "category_items", R.id.items_count));

        AbsListView.OnScrollListener scroll = shadowOf(items).getOnScrollListener();
        // 40 first visible plus 10 visible reaches the total of 50, which is the end of the list.
        scroll.onScroll(items, 40, 10, 50);
        scroll.onScrollStateChanged(items, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // A second idle event while the page is loading must not start another load, so the count
        // ends at exactly 60.
        scroll.onScrollStateChanged(items, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Waiting for the loading dialog to close as well ensures the second page's request has
        // fully finished.
        Market.waitFor(() -> items.getAdapter().getCount() >= 60
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(60, items.getAdapter().getCount());

        // The reload button sits in the action bar's custom view, and reloading drops the list
        // back to the first 50 rows.
        main.getActionBar().getCustomView().findViewById(R.id.reload).performClick();
        Market.waitFor(() -> items.getAdapter().getCount() == 50);

        View root = main.getFragmentManager().findFragmentByTag("category_items").getView();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        scroll.onScroll(items, 40, 10, 50);
        scroll.onScrollStateChanged(items, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Market.waitFor(() -> items.getAdapter().getCount() == 60);
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read to trigger a refresh the way a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Market.waitFor(() -> items.getAdapter().getCount() == 50);
    }
}
