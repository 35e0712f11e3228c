/*
 * Opens the details of the first last-minute item in MainActivity and checks the screen against
 * MarketServer. The tests cover the shown fields and the running countdown, and the description
 * and market pages in the embedded WebView, with their links back. They also cover pages behind a
 * login, the photo pager, and ended items with and without a buy-now price. A link inside a served
 * page is followed by handing its target to the WebView's client, as a tap would.
 */
package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.utils.GsonUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View details;

    /** Opens the first row of the last-minute list: the laptop, with two photos. */
    @Before
    public void openLaptop() {
        // Called for its side effect, so the server is listening before the activity requests the
        // list.
        Market.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.fr_home_last_min_iv).performClick();
        ListView items = BrowseTest.list(main, "last_items");
        Market.waitFor(() -> items.getAdapter().getCount() > 0);
        // The details fragment exists right after the click, but its fields fill in only when the
        // answer arrives, hence the wait for a nonempty title.
        items.performItemClick(null, 0, 0);
        details = main.getFragmentManager().findFragmentByTag("details").getView();
        Market.waitFor(() -> "details".equals(TabsTest.shownTag(main)) && text(R.id.title).length() > 0);
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private String param(int row) {
        // Each parameter row holds its text in its own value view, so the row is found first and
        // then its value.
        return ((TextView) details.findViewById(row).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void detailsShowTheItemAndTheButtonsLoadTheMarketPages() throws Exception {
        assertEquals("Laptop Notebook 15 Zoll", text(R.id.title));
        // The id is read from the screen so that the expected page URLs can be built from it.
        String id = param(R.id.auc_item_id);
        assertEquals("weltweiter Versand", param(R.id.inter_delivery));
        assertEquals("neuwertig", param(R.id.item_state));
        assertEquals("Überweisung, PayPal", param(R.id.payment_type));
        assertTrue(param(R.id.seller_title).startsWith("anna (128)\nzertifiziert"));
        assertTrue(param(R.id.address).startsWith("Annas Antik GmbH\nHauptstraße 1"));
        assertEquals("10115 Berlin", param(R.id.artikel_standort));
        // The trailing space is part of the shown text.
        assertEquals("EWB ", param(R.id.ewb));
        assertEquals(String.format("%.2f €", 210f) + " (7 Gebote)", param(R.id.min_price));
        assertEquals(View.GONE, details.findViewById(R.id.left_items_number).findViewById(R.id.value).getVisibility());

        String timeLeft = param(R.id.min_bid_fees);
        // The countdown reads the wall clock, so a real second must pass; idling the looper for a
        // second then lets the timer update the text.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(timeLeft, param(R.id.min_bid_fees));

        WebView html = (WebView) details.findViewById(R.id.html_viewer);
        // The description is loaded as HTML data, not as a URL, into the same WebView the market
        // pages use.
        details.findViewById(R.id.show_description).performClick();
        assertEquals(View.VISIBLE, html.getVisibility());
        assertEquals("Notebook mit Netzteil.", shadowOf(html).getLastLoadData().data);
        String bidPage = RequestUtils.getInstance().createMakeBidPageUrl(id);
        details.findViewById(R.id.make_bid).performClick();
        assertEquals(bidPage, shadowOf(html).getLastLoadedUrl());
        // Back first only hides the WebView and stays on the details screen.
        main.onBackPressed();
        assertEquals(View.GONE, html.getVisibility());
        details.findViewById(R.id.make_bid).performClick();
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, Market.link(bidPage, "Zurück zum Artikel"));
        // The client handles the back link asynchronously, so the test waits for the WebView to
        // hide.
        Market.waitFor(() -> html.getVisibility() == View.GONE);

        // Asking the seller needs a login, so the login screen comes first, and back returns to
        // the details.
        details.findViewById(R.id.ask_seller).performClick();
        assertEquals("login", TabsTest.shownTag(main));
        main.onBackPressed();
        assertEquals("details", TabsTest.shownTag(main));

        details.findViewById(R.id.seller_offers).performClick();
        ListView offers = BrowseTest.list(main, "seller_items");
        Market.waitFor(() -> offers.getAdapter().getCount() > 0);
        // The action bar title names the seller whose items are listed.
        assertEquals("Artikel von anna", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText());
    }

    @Test
    public void photosOpenThePagerAtTheTappedPhotoAndPagesLeadBackToTheList() throws Exception {
        ListView secondary = (ListView) details.findViewById(R.id.secondary_photo_list);
        // Of the two photos, the secondary list holds only the second, so tapping its first row
        // opens the pager at index 1.
        assertEquals(1, secondary.getAdapter().getCount());
        secondary.performItemClick(null, 0, 0);
        assertEquals("photos", TabsTest.shownTag(main));
        ViewPager pager = (ViewPager) main.findViewById(R.id.photos);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // switch_layout is hidden while the pager shows and visible again once hide_photos returns
        // to the details.
        assertEquals(View.GONE, main.findViewById(R.id.switch_layout).getVisibility());

        main.getActionBar().getCustomView().findViewById(R.id.hide_photos).performClick();
        assertEquals("details", TabsTest.shownTag(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch_layout).getVisibility());

        // The arrow image opens the pager at the first photo, and back returns to the details.
        details.findViewById(R.id.arrow_image).performClick();
        assertEquals(0, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals("details", TabsTest.shownTag(main));

        WebView html = (WebView) details.findViewById(R.id.html_viewer);
        details.findViewById(R.id.watch).performClick();
        // The watch page's Zur Liste link returns to the list the details were opened from.
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, Market.link(shadowOf(html).getLastLoadedUrl(), "Zur Liste"));
        assertEquals("last_items", TabsTest.shownTag(main));
    }

    @Test
    public void pagesBehindALoginLeadBackToTheItemAndAnEndedItemShowsItsOwnEndDate() throws Exception {
        String id = param(R.id.auc_item_id);
        WebView html = (WebView) details.findViewById(R.id.html_viewer);
        details.findViewById(R.id.ask_seller).performClick();
        // After the login, the page that asked for it opens in the WebView on the details screen.
        LoginTest.login(main, "anna", "geheim", false);
        assertEquals("details", TabsTest.shownTag(main));
        String contactPage = RequestUtils.getInstance().createContactSellerPageUrl(id);
        assertEquals(contactPage, shadowOf(html).getLastLoadedUrl());
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, Market.link(contactPage, "Zurück zum Artikel"));
        Market.waitFor(() -> html.getVisibility() == View.GONE);
        // Following the link back hides the WebView without loading another URL.
        assertEquals(contactPage, shadowOf(html).getLastLoadedUrl());

        Date ended = new Date(System.currentTimeMillis() - 3600000);
        // Item 1007 on the server gets an end one hour ago in the server's date format and is then
        // found through the search screen.
        Market.server().items.get("1007").addProperty("ends", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ended));
        main.findViewById(R.id.search).performClick();
        SearchTest.search(main, "1007");
        Market.waitFor(() -> "1007".equals(param(R.id.auc_item_id)));
        // The end date shows as day.month.year hour:minute.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(ended), param(R.id.auction_end_date));
        assertEquals("beendet", param(R.id.min_bid_fees));
    }

    @Test
    public void anEndedItemWithoutBuyNowPriceHasNoBuyButtonAndItsTimerEndsWithTheScreen() throws Exception {
        JsonObject answer;
        // The details answer is fetched straight from the server and edited as JSON, so the app
        // parses it exactly as it would parse a download.
        try (InputStream in = new URL(RequestUtils.getInstance().createDetailsUrl("1000")).openStream()) {
            answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject item = answer.getAsJsonObject("auc");
        // An explicit JSON null for buynow, together with an end one hour ago, makes an ended item
        // without a buy-now price.
        item.add("buynow", JsonNull.INSTANCE);
        item.addProperty("ends", new SimpleDateFormat(GsonUtils.DATE_FORMAT).format(new Date(System.currentTimeMillis() - 3600000)));
        // showDetails takes the parsed answer directly, with no download.
        main.showDetails(GsonUtils.getGson().fromJson(answer, AuctionDetailsResponse.class));
        assertEquals("Antiker Stuhl aus Eiche", text(R.id.title));
        assertEquals(View.GONE, details.findViewById(R.id.immediate_buy).getVisibility());
        assertEquals("beendet", param(R.id.min_bid_fees));

        controller.pause().stop().destroy();
        // Idling two more seconds after destroy runs any countdown step still queued, so a timer
        // that outlived the screen would run here against destroyed views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
