/*
 * Checks the sell form's checks. openForm logs in through the home screen's sell button, then
 * follows the auction type link for the given format by calling the type page's WebViewClient
 * directly. It returns the form once its location field has been filled from the server. fill sets
 * every field a valid offer needs except the prices, and each test adds its own prices or
 * quantities. Each test then submits and asserts the field errors or dialog, and that the form
 * stays on the sell_item tab.
 */
package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.http.RequestUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sell form's rules: what it refuses before anything is sent, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SellFormRulesTest {
    private MainActivity main;

    @Before
    public void start() {
        Market.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Format 1 gives the form with a minimum bid, and format 2 hides the minimum bid and asks for
     * a quantity. A filled location field shows that the form's data has arrived.
     */
    private View openForm(String nick, String password, int format) {
        main.findViewById(R.id.fr_home_verkaufen_btn).performClick();
        TabsTest.shownTag(main);
        LoginTest.login(main, nick, password, false);
        TabsTest.shownTag(main);
        WebView types = (WebView) main.getFragmentManager().findFragmentByTag("auction_types").getView();
        // The return value is not checked; only the sell_item form this link opens is used.
        shadowOf(types).getWebViewClient().shouldOverrideUrlLoading(types, RequestUtils.SERVER_ROOT + "/sell.php?format=" + format);
        View form = main.getFragmentManager().findFragmentByTag("sell_item").getView();
        Market.waitFor(() -> ((TextView) form.findViewById(R.id.location)).getText().length() > 0);
        return form;
    }

    /**
     * Returns null when the field has no error, which assertNull relies on.
     */
    private static CharSequence error(View form, int id) {
        return ((TextView) form.findViewById(id)).getError();
    }

    /**
     * The category number is typed directly instead of picked from the category list. Spinner
     * index 1 moves both spinners off their starting selection.
     */
    private static void fill(View form) {
        ((EditText) form.findViewById(R.id.show_first_category)).setText("5");
        ((EditText) form.findViewById(R.id.title)).setText("Ball");
        ((EditText) form.findViewById(R.id.description)).setText("Rund.");
        ((EditText) form.findViewById(R.id.shipping_cost)).setText("3");
        ((Spinner) form.findViewById(R.id.duration)).setSelection(1);
        ((Spinner) form.findViewById(R.id.item_state)).setSelection(1);
    }

    @Test
    public void emptyFormMarksEveryMissingFieldAndSendsNothing() {
        View form = openForm("anna", "geheim", 1);
        // Submitting an empty form must mark every missing field in one pass.
        form.findViewById(R.id.submit).performClick();
        assertEquals("Bitte eine Kategorie wählen", error(form, R.id.show_first_category));
        assertEquals("Darf nicht leer sein", error(form, R.id.title));
        assertEquals("Darf nicht leer sein", error(form, R.id.min_bid));
        assertEquals("Darf nicht leer sein", error(form, R.id.shipping_cost));
        assertEquals("Darf nicht leer sein", error(form, R.id.description));
        Spinner duration = (Spinner) form.findViewById(R.id.duration);
        // An unchosen spinner shows its prompt as the selected view's text.
        assertEquals("Bitte Laufzeit wählen", ((TextView) duration.getSelectedView()).getText());
        Spinner state = (Spinner) form.findViewById(R.id.item_state);
        assertEquals("Bitte Zustand wählen", ((TextView) state.getSelectedView()).getText());
        // Still on sell_item, so no preview was opened.
        assertEquals("sell_item", TabsTest.shownTag(main));
    }

    @Test
    public void pricesAndPaymentsAreChecked() {
        View form = openForm("anna", "geheim", 1);
        fill(form);
        ((EditText) form.findViewById(R.id.min_bid)).setText("20");
        ((EditText) form.findViewById(R.id.buynow_price)).setText("15");
        ((CheckBox) form.findViewById(R.id.paypal)).setChecked(false);
        ((CheckBox) form.findViewById(R.id.transfer)).setChecked(false);
        // A minimum bid of 20 against a buy-now price of 15 is refused, because the bid must be
        // below the price. With both payment boxes cleared, the payment caption gets an error too.
        form.findViewById(R.id.submit).performClick();
        assertEquals("Das Mindestgebot muss unter dem Sofortkaufpreis liegen", error(form, R.id.min_bid));
        assertEquals("Bitte eine Zahlungsart wählen", error(form, R.id.payment_caption));
        // The title was filled by fill, so it must carry no error.
        assertNull(error(form, R.id.title));
        assertEquals("sell_item", TabsTest.shownTag(main));
    }

    @Test
    public void buyNowOfferNeedsAQuantityAboveZero() {
        View form = openForm("anna", "geheim", 2);
        // Format 2 hides the minimum bid row, so only the buy-now price and quantity apply.
        assertEquals(View.GONE, form.findViewById(R.id.min_bid_layout).getVisibility());
        fill(form);
        ((EditText) form.findViewById(R.id.buynow_price)).setText("15");
        ((EditText) form.findViewById(R.id.num_items)).setText("0");
        form.findViewById(R.id.submit).performClick();
        // A quantity of 0 is refused because it must be above zero.
        assertEquals("Muss größer als 0 sein", error(form, R.id.num_items));
        assertEquals("sell_item", TabsTest.shownTag(main));
    }

    @Test
    public void serverRefusalIsShown() {
        // "carla" is an account the test server refuses to sell for, so the local checks pass and
        // the refusal comes from the server.
        View form = openForm("carla", "gesperrt", 1);
        fill(form);
        ((EditText) form.findViewById(R.id.min_bid)).setText("2");
        // The dialog shown before submitting is recorded so the wait only accepts a newer dialog
        // with the refusal text.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.submit).performClick();
        Market.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && "Ihr Benutzer-Konto wurde gesperrt oder ist noch nicht bestätigt!".equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("sell_item", TabsTest.shownTag(main));
    }
}
