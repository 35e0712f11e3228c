/*
 * Exercises the search screen against the test server. Setup opens the search tab and keeps its
 * result list. The search helper types a word, taps the button and waits until the button is
 * enabled again, so the list and action bar title can be read right away. The tests cover keyword
 * hits with umlauts, an empty result, submitting from the keyboard, an item number that opens the
 * item directly, and the advanced-search WebView handing its links to the native list.
 */
package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;
    private ListView hits;

    @Before
    public void openSearch() {
        Market.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search).performClick();
        TabsTest.shownTag(main);
        hits = BrowseTest.list(main, "search");
    }

    /** Types the word into the search screen shown and submits it. */
    static void search(MainActivity main, String word) {
        View search = main.getFragmentManager().findFragmentByTag("search").getView();
        ((EditText) search.findViewById(R.id.search_word)).setText(word);
        search.findViewById(R.id.search_btn).performClick();
        Market.waitFor(() -> search.findViewById(R.id.search_btn).isEnabled());
    }

    /**
     * The action bar title shows the hit count, e.g. "1 Artikel" for one hit.
     */
    private String title() {
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.ab_title_tv)).getText().toString();
    }

    @Test
    public void keywordWithUmlautsListsTheHits() {
        // Umlauts and "ß" must reach the server intact, since only then does the one matching item
        // come back.
        search(main, "Fußball Größe");
        assertEquals(1, hits.getAdapter().getCount());
        assertEquals("Fußball Größe 5", ((AuctionItem) hits.getAdapter().getItem(0)).getTitle());
        assertEquals("1 Artikel", title());

        search(main, "Zeppelin");
        assertEquals(0, hits.getAdapter().getCount());
        assertEquals("0 Artikel", title());

        EditText word = (EditText) main.findViewById(R.id.search_word);
        word.setText("Laptop");
        // The keyboard's search action must submit too. The field is disabled while the request
        // runs, so the wait is on the field being enabled.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Market.waitFor(() -> word.isEnabled());
        assertEquals("1 Artikel", title());
    }

    @Test
    public void itemNumberOpensTheItem() {
        // A purely numeric word is taken as an item number and opens the details screen instead of
        // a list.
        search(main, "1000");
        assertEquals("details", TabsTest.shownTag(main));
        assertEquals("Antiker Stuhl aus Eiche", BrowseTest.text(main, "details", R.id.title));
    }

    @Test
    public void advancedSearchHandsItsResultLinksToTheList() throws Exception {
        main.getActionBar().getCustomView().findViewById(R.id.ab_erweitert_ibtn).performClick();
        assertEquals("advanced_search", TabsTest.shownTag(main));
        // Here the fragment's root view is itself the WebView.
        WebView page = (WebView) main.getFragmentManager().findFragmentByTag("advanced_search").getView();
        assertEquals(RequestUtils.ADVANCED_SEARCH, shadowOf(page).getLastLoadedUrl());

        String link = Market.link(RequestUtils.ADVANCED_SEARCH, "Laptop");
        // The advanced-search result link is taken over by the app and shown in the native search
        // list rather than in the WebView.
        assertEquals(true, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals("search", TabsTest.shownTag(main));
        Market.waitFor(() -> hits.getAdapter().getCount() == 1);
        assertEquals("Laptop Notebook 15 Zoll", ((AuctionItem) hits.getAdapter().getItem(0)).getTitle());
    }
}
