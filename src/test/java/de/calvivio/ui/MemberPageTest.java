/*
 * Exercises the in-app member page WebView by calling its WebViewClient's shouldOverrideUrlLoading
 * directly with link URLs. Market.link builds each URL from a page address and a link text, and
 * the link helper adds the stored session first. A true result means the app handled the link
 * natively by switching tabs; false leaves the page in the WebView. Screens opened this way
 * (result list, details, sell form) are checked once their data has loaded. A second test covers
 * the help page and its mail links.
 */
package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionItem;
import de.calvivio.utils.PrefUtils;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberPageTest {
    private MainActivity main;
    private WebView page;
    private WebViewClient client;

    @Before
    public void openMemberPage() {
        // The main_page tab requires a login, so setup logs in as "bernd" and must then land on
        // the member page.
        Market.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_page).performClick();
        assertEquals("login", TabsTest.shownTag(main));
        LoginTest.login(main, "bernd", "passwort", false);
        assertEquals("main_page", TabsTest.shownTag(main));
        page = (WebView) main.findViewById(R.id.fr_main_page_wv);
        // The client installed by the app; the tests call it directly to stand for a tap on a
        // link.
        client = shadowOf(page).getWebViewClient();
    }

    /**
     * Adds the stored session as PHPSESSID, joined with "&" when the URL already has a query and
     * "?" otherwise, e.g. "x.php?a=1" becomes "x.php?a=1&PHPSESSID=<session>".
     */
    private String link(String pageUrl, String text) throws Exception {
        String session = PrefUtils.getSession(main);
        return Market.link(pageUrl + (pageUrl.contains("?") ? "&" : "?") + "PHPSESSID=" + session, text);
    }

    @Test
    public void memberPageLinksOpenTheNativeScreens() throws Exception {
        String menu = RequestUtils.getInstance().getMainPageAddress();
        assertEquals(menu, shadowOf(page).getLastLoadedUrl());

        String auctions = link(menu, "Meine Artikel");
        // This link is not overridden, so the page stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, auctions));
        // History entries are pushed by hand so the action bar's back and forward buttons have two
        // pages to move between.
        shadowOf(page).pushEntryToHistory(menu);
        shadowOf(page).pushEntryToHistory(auctions);
        main.getActionBar().getCustomView().findViewById(R.id.ab_back_ibtn).performClick();
        assertEquals(menu, page.getUrl());
        main.getActionBar().getCustomView().findViewById(R.id.ab_forward_ibtn).performClick();
        assertEquals(auctions, page.getUrl());

        assertTrue(client.shouldOverrideUrlLoading(page, link(menu, "Meine Angebote als Liste")));
        assertEquals("main_page_search", TabsTest.shownTag(main));
        ListView list = BrowseTest.list(main, "main_page_search");
        Market.waitFor(() -> list.getAdapter().getCount() == 4);
        // Swapping in an empty adapter before reload shows that reload fetches the four hits again
        // instead of keeping the old list.
        list.setAdapter(new AucItemsAdapter(main, new ArrayList<AuctionItem>()));
        main.getActionBar().getCustomView().findViewById(R.id.reload).performClick();
        Market.waitFor(() -> list.getAdapter().getCount() == 4);

        main.findViewById(R.id.main_page).performClick();
        assertTrue(client.shouldOverrideUrlLoading(page, link(auctions, "Ansehen")));
        Market.waitFor(() -> "Taschenuhr mit Gravur".equals(BrowseTest.text(main, "details", R.id.title)));
        assertEquals("details", TabsTest.shownTag(main));
        // One second of looper time lets the details screen's remaining-time text update; it must
        // read hours and minutes such as "12h 5m".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View timeLeft = main.getFragmentManager().findFragmentByTag("details").getView().findViewById(R.id.min_bid_fees);
        assertTrue(((TextView) timeLeft.findViewById(R.id.value)).getText().toString().matches("\\d+h \\d+m"));

        // An extra query parameter or a "#top" fragment on the edit links must still open the sell
        // form.
        for (String edit : new String[] {link(auctions, "Bearbeiten") + "&from=list", link(auctions, "Beschreibung ergänzen") + "#top"}) {
            main.findViewById(R.id.main_page).performClick();
            TabsTest.shownTag(main);
            assertTrue(client.shouldOverrideUrlLoading(page, edit));
            assertEquals("sell_item", TabsTest.shownTag(main));
            Market.waitFor(() -> "Taschenuhr mit Gravur".equals(BrowseTest.text(main, "sell_item", R.id.title)));
        }

        main.findViewById(R.id.main_page).performClick();
        TabsTest.shownTag(main);
        // A sell URL whose format value is empty is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, RequestUtils.SERVER_ROOT + RequestUtils.SELL_ITEM + "?format="));
        assertTrue(client.shouldOverrideUrlLoading(page, link(menu, "Sofortkauf einstellen")));
        assertEquals("sell_item", TabsTest.shownTag(main));
    }

    @Test
    public void helpPageLoadsAndMailLinksOpenAMailChooser() throws Exception {
        main.findViewById(R.id.support).performClick();
        TabsTest.shownTag(main);
        WebView help = (WebView) main.findViewById(R.id.fr_support_wv);
        String address = RequestUtils.getInstance().getHelpAddress();
        assertEquals(address, shadowOf(help).getLastLoadedUrl());

        String mail = Market.link(address, "hilfe@calvivio.example");
        // A mail link is handled natively: the app starts a chooser wrapping an ACTION_SENDTO
        // intent whose data is the link itself.
        assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, mail));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(mail, send.getDataString());
    }
}
