/*
 * Drives the login form end to end against the shared test server from Market.server(). The login
 * and loginFromHome helpers put text into the form's fields, submit it, and return only after the
 * form's waiting indicator is hidden again, so callers can check toasts, stored prefs and the
 * shown tab right away. SearchTest, MemberPageTest, SellTest and SellFormRulesTest call these
 * helpers as well. The tests cover refused and accepted logins, the stored session and saved
 * password, and logout. They also cover the periodic session refresh across activity stop and
 * restart, and login answers that are empty or carry an empty error list.
 */
package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.utils.PrefUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Kept alongside the activity so the refresh test can move it through pause, stop, restart and
     * resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // Called before the activity is built, so the server the assertions later read through
        // Market.server() is the one the activity talks to.
        Market.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Fills the login form shown by the caller and submits it. */
    static void login(MainActivity main, String nick, String password, boolean save) {
        // The caller must already show the login fragment; findFragmentByTag returns null
        // otherwise, and getView would then throw.
        View form = main.getFragmentManager().findFragmentByTag("login").getView();
        ((EditText) form.findViewById(R.id.fr_login_username_et)).setText(nick);
        ((EditText) form.findViewById(R.id.fr_login_password_et)).setText(password);
        ((CheckBox) form.findViewById(R.id.savePWD)).setChecked(save);
        form.findViewById(R.id.fr_login_submit_btn).performClick();
        // Only when the waiting view is GONE has the request finished, so toasts and tabs read
        // after this call reflect the server's answer.
        Market.waitFor(() -> form.findViewById(R.id.waiting).getVisibility() == View.GONE);
    }

    /** Logs in from the home screen's button. */
    static void loginFromHome(MainActivity main, String nick, String password) {
        // On the home screen this button leads to the login form (the first test asserts the
        // "login" tag after it), even when nobody is logged in.
        main.findViewById(R.id.fr_home_logout_btn).performClick();
        TabsTest.shownTag(main);
        login(main, nick, password, false);
        TabsTest.shownTag(main);
    }

    @Test
    public void loginRefusesEmptyFieldsShowsServerErrorsAndKeepsTheSession() {
        main.findViewById(R.id.fr_home_logout_btn).performClick();
        assertEquals("login", TabsTest.shownTag(main));
        View form = main.getFragmentManager().findFragmentByTag("login").getView();
        // Submitting both fields empty must set an error on each field instead of sending a
        // request.
        form.findViewById(R.id.fr_login_submit_btn).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.fr_login_username_et)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.fr_login_password_et)).getError());

        login(main, "anna", "falsch", false);
        assertEquals("Benutzername oder Passwort ist falsch", ShadowToast.getTextOfLatestToast());
        // A refused login leaves authentication required, so no session was stored.
        assertTrue(PrefUtils.isAuthenticationRequired(main));

        // save is true here so the saved credentials can be checked on a fresh activity further
        // down.
        login(main, "anna", "geheim", true);
        assertEquals("home", TabsTest.shownTag(main));
        assertFalse(PrefUtils.isAuthenticationRequired(main));
        String session = PrefUtils.getSession(main);
        assertEquals("anna", Market.server().sessions.get(session));

        // Advancing the main looper two minutes is what lets the app's timed session refresh run;
        // the wait below then sees the server record the refresh for "anna".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Market.waitFor(() -> Market.server().refreshed.containsKey("anna"));

        // A second activity reads the same prefs, and its login form must come up filled with the
        // saved nick and password.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View refilled = again.getFragmentManager().findFragmentByTag("login").getView();
        assertEquals("anna", ((EditText) refilled.findViewById(R.id.fr_login_username_et)).getText().toString());
        assertEquals("geheim", ((EditText) refilled.findViewById(R.id.fr_login_password_et)).getText().toString());

        main.findViewById(R.id.fr_home_logout_btn).performClick();
        // Logout must end the session on the server as well as clearing it locally to an empty
        // string.
        Market.waitFor(() -> !Market.server().sessions.containsKey(session));
        assertTrue(PrefUtils.isAuthenticationRequired(main));
        assertEquals("", PrefUtils.getSession(main));
    }

    @Test
    public void sessionRefreshGoesOnInOneChainAcrossStopAndRestart() {
        // AsyncTask work goes to this paused executor and runs only at runAll, whose return value
        // counts the tasks it ran.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        loginFromHome(main, "anna", "geheim");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        looper.idleFor(Duration.ofMinutes(2));
        controller.pause().stop();
        background.runAll();
        controller.restart().resume();
        looper.idleFor(Duration.ofMinutes(2));
        // Two lifecycle cycles with no background run in between: if each restart started its own
        // refresh, more than one task would be queued below.
        controller.pause().stop().restart().resume();
        background.runAll();
        looper.idleFor(Duration.ofMinutes(2));
        // Exactly one queued task after all the cycles shows the refresh still runs as one chain.
        assertEquals(1, background.runAll());
    }

    @Test
    public void loginAnswersWithAnEmptyBodyOrErrorListAreTakenAsTheyCome() {
        // The server's private HttpServer is read by reflection so this test can answer the login
        // path itself.
        HttpServer http = ReflectionHelpers.getField(Market.server(), "http");
        // Held in an array so the handler lambda sees the value reassigned further down.
        String[] answer = {""};
        http.createContext("/market/user_login.php", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which gives the empty answer;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            main.findViewById(R.id.fr_home_logout_btn).performClick();
            TabsTest.shownTag(main);
            login(main, "anna", "geheim", false);
            // An empty body is reported as a page load failure, and the form stays on the login
            // tab.
            assertEquals("Die Seite konnte nicht geladen werden", ShadowToast.getTextOfLatestToast());
            assertEquals("login", TabsTest.shownTag(main));

            // A session with an empty errors list counts as success, and "abc" becomes the stored
            // session.
            answer[0] = "{\"PHPSESSID\":\"abc\",\"errors\":[]}";
            login(main, "anna", "geheim", false);
            assertEquals("home", TabsTest.shownTag(main));
            assertEquals("abc", PrefUtils.getSession(main));
        } finally {
            // Done in finally so the handler is removed even when an assertion fails.
            http.removeContext("/market/user_login.php");
        }
    }
}
