/*
 * Checks that need only the Robolectric application. They cover the time-left text of DateUtils,
 * the login expiry of PrefUtils, the query strings RequestUtils builds, and the Cookie header of a
 * real request to MarketServer. They also cover how SearchResHandler sorts an answer body into
 * details, an item list or an error toast.
 */
package de.calvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import de.calvivio.http.InternetDownloadHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.http.SearchResHandler;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.DownloadedItems;
import de.calvivio.utils.DateUtils;
import de.calvivio.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules that browsing, search and login rest on, and the cookies every request carries. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void timeLeftShowsTheTwoLargestUnitsAndNullOnceEnded() {
        // 90061000 ms is 1 day, 1 h, 1 min and 1 s; at most the two largest units remain, so the
        // text is 1 Tage 1h. Each following line drops the largest unit.
        assertEquals("1 Tage 1h", DateUtils.getTimeLeft(90061000L));
        assertEquals("1h 1m", DateUtils.getTimeLeft(3661000L));
        assertEquals("1m 1s", DateUtils.getTimeLeft(61000L));
        assertEquals("5s", DateUtils.getTimeLeft(5000L));
        // Zero time left means the auction has ended, and the text is null.
        assertNull(DateUtils.getTimeLeft(0L));
    }

    @Test
    public void loginExpiresAfterTwentyMinutesAndOnLogout() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application has no login date, so a login is required.
        assertTrue(PrefUtils.isAuthenticationRequired(context));
        PrefUtils.setLoginDate(context);
        assertFalse(PrefUtils.isAuthenticationRequired(context));

        // Backdating the stored date by 21 minutes, written straight into the login_date
        // preferences, makes the login count as expired without waiting.
        long twentyOneMinutesAgo = System.currentTimeMillis() - 21 * 60 * 1000;
        context.getSharedPreferences("login_date", Context.MODE_PRIVATE).edit().putLong("login_date", twentyOneMinutesAgo).commit();
        assertTrue(PrefUtils.isAuthenticationRequired(context));

        PrefUtils.setLoginDate(context);
        PrefUtils.setSession(context, "abc");
        // clearSession empties the session, which reads back as an empty string, and makes a login
        // required again despite a fresh login date.
        PrefUtils.clearSession(context);
        assertTrue(PrefUtils.isAuthenticationRequired(context));
        assertEquals("", PrefUtils.getSession(context));
    }

    @Test
    public void requestUrlsCarryTheirParameters() {
        RequestUtils requests = RequestUtils.getInstance();
        String root = RequestUtils.SERVER_ROOT;
        // The query is percent-encoded in ISO-8859-1: ü becomes %FC, ß becomes %DF, and the space
        // becomes %20, not a plus.
        String search = requests.createSearchUrl("Müller straße");
        assertTrue(search, search.startsWith(root + "/list_items.php?"));
        assertTrue(search, search.contains("query=M%FCller%20stra%DFe"));
        assertTrue(search, search.contains("mode=qry"));
        String details = requests.createDetailsUrl("7");
        // The order of the parameters is not fixed, so only the path prefix and each pair are
        // checked.
        assertTrue(details, details.startsWith(root + "/item.php?") && details.contains("id=7") && details.contains("t=js"));
        // The seller nick is upper-cased in the feedback URL.
        assertEquals(root + "/user_feedbacks.php?nick=ABC", requests.createSellerFeedbacksUrl("abc"));
        assertEquals(root + "/haggle.php?a=7", requests.createHaggleUrl("7"));
        assertTrue(requests.createSellerItemsUrl("a b").contains("nick=a%20b"));
    }

    @Test
    public void defaultCookiesGoWithTheRequests() {
        // The server's private HttpServer is reached by reflection so that a route can be added
        // for one request.
        HttpServer http = ReflectionHelpers.getField(Market.server(), "http");
        List<String> cookies = new CopyOnWriteArrayList<>();
        http.createContext("/market/cookies", exchange -> {
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            RequestUtils.getInstance().asyncDownload(RequestUtils.SERVER_ROOT + "cookies",
                    new InternetDownloadHandler(RuntimeEnvironment.getApplication()));
            // The download runs on library threads; the wait pumps the looper until a header has
            // been recorded.
            Market.waitFor(() -> !cookies.isEmpty());
        } finally {
            http.removeContext("/market/cookies");
        }
        // getFirst gives null when no Cookie header came, and String.valueOf records that as the
        // text null, so the assertion message shows it.
        assertTrue(cookies.get(0), cookies.get(0).contains("ServerID=1024"));
    }

    private static List<String> handle(String body) {
        List<String> calls = new ArrayList<>();
        // Each callback only records its call, so the list shows how the body was classified.
        SearchResHandler handler = new SearchResHandler(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void onAucDetailsCreated(AuctionDetailsResponse details) {
                calls.add("details " + details.getAucItem().getTitle());
            }

            @Override
            public void onAucItemsCreated(DownloadedItems items) {
                calls.add("items " + items.getAucCount());
            }

            @Override
            public void onFinishDownload() {
            }
        };
        // The body goes straight into onSuccess, with no request made and no headers.
        handler.onSuccess(200, null, body);
        return calls;
    }

    @Test
    public void searchAnswerIsDetailsUnlessItCountsItemsOrHasErrors() {
        // A body with auc becomes details, one with aucCount becomes an item list, and a body with
        // only errors counts as a list of zero items.
        assertEquals(List.of("details Uhr"), handle("{\"auc\":{\"title\":\"Uhr\"},\"seller\":{}}"));
        assertEquals(List.of("items 3"), handle("{\"aucCount\":3,\"aucData\":[]}"));
        assertEquals(List.of("items 0"), handle("{\"errors\":[]}"));

        // A body that is not JSON calls no callback and shows the load-failure toast instead.
        assertEquals(List.of(), handle("<html>Wartung</html>"));
        assertEquals("Die Seite konnte nicht geladen werden", ShadowToast.getTextOfLatestToast());
    }
}
