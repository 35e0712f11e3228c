package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.calvivio.Market;
import de.calvivio.R;
import de.calvivio.http.RequestUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SellTest {
    private MainActivity main;

    /** The gallery: every picked image is the stand-in's chair photo. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // A photo of the cloud has no file path.
            cursor.addRow(new Object[] {uri.getPath().startsWith("/cloud/") ? null
                    : new File("stubs/market/images/chair.png").getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        Market.server();
        // Must be registered before the activity is built, under the authority the picked URIs
        // use.
        Robolectric.setupContentProvider(Gallery.class, "media");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looked up on every call, so the sell_item fragment must be present whenever a helper is
     * used.
     */
    private View form() {
        return main.getFragmentManager().findFragmentByTag("sell_item").getView();
    }

    private void type(int id, String text) {
        ((EditText) form().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) form().findViewById(id)).getText().toString();
    }

    private void pickPhoto(int button, String photo) {
        form().findViewById(button).performClick();
        // The photo button must have started an ACTION_PICK for a result; that intent is answered
        // OK with the photo URI as data.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo)));
    }

    private void confirmPreview() {
        View preview = main.getFragmentManager().findFragmentByTag("preview").getView();
        // The latest dialog is recorded first so that only a newer one counts. ProgressDialog
        // extends AlertDialog, so it is excluded explicitly to wait for the result dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        preview.findViewById(R.id.confirm).performClick();
        Market.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void newItemWithPhotoIsPreviewedWithFeesAndStored() {
        main.findViewById(R.id.fr_home_verkaufen_btn).performClick();
        assertEquals("login", TabsTest.shownTag(main));
        LoginTest.login(main, "anna", "geheim", false);
        assertEquals("auction_types", TabsTest.shownTag(main));
        WebView types = (WebView) main.getFragmentManager().findFragmentByTag("auction_types").getView();
        assertEquals(RequestUtils.AUCTION_TYPE_URL, shadowOf(types).getLastLoadedUrl());
        // The type page must be visible before its links are followed.
        Market.waitFor(() -> !main.getFragmentManager().findFragmentByTag("auction_types").isHidden());
        // A format link with an empty value is left to the WebView, and "format=1" opens the sell
        // form.
        assertFalse(shadowOf(types).getWebViewClient().shouldOverrideUrlLoading(types, RequestUtils.SERVER_ROOT + "/sell.php?format="));
        assertTrue(shadowOf(types).getWebViewClient().shouldOverrideUrlLoading(types, RequestUtils.SERVER_ROOT + "/sell.php?format=1"));
        assertEquals("sell_item", TabsTest.shownTag(main));
        // The form is filled with the user's location, postcode and default payment from the
        // server; the wait covers that load.
        Market.waitFor(() -> text(R.id.location).equals("Berlin"));
        assertEquals("10115", text(R.id.location_zip));
        assertTrue(((CheckBox) form().findViewById(R.id.paypal)).isChecked());

        form().findViewById(R.id.select_category_first).performClick();
        assertEquals("get_category", TabsTest.shownTag(main));
        ListView categories = (ListView) main.getFragmentManager().findFragmentByTag("get_category").getView();
        // Choosing list position 4 enters category "5" in the form.
        categories.performItemClick(null, 4, 0);
        assertEquals("sell_item", TabsTest.shownTag(main));
        assertEquals("5", text(R.id.show_first_category));

        type(R.id.title, "Tennisschläger");
        type(R.id.description, "Kaum benutzt.");
        type(R.id.min_bid, "10");
        // A comma decimal shipping cost must be accepted.
        type(R.id.shipping_cost, "4,90");
        ((Spinner) form().findViewById(R.id.duration)).setSelection(3);
        ((Spinner) form().findViewById(R.id.item_state)).setSelection(3);
        ((CheckBox) form().findViewById(R.id.marked_font)).setChecked(true);
        // A "/cloud/" URI gives no file path, so the app shows a toast and sets no file tag on the
        // button.
        pickPhoto(R.id.get_image_1, "content://media/cloud/1");
        assertEquals("Das Foto konnte nicht geladen werden", ShadowToast.getTextOfLatestToast());
        assertNull(form().findViewById(R.id.get_image_1).getTag(R.string.file_photo_tag));
        // A URI that resolves to a path stores that absolute path as the button's file tag.
        pickPhoto(R.id.get_image_1, "content://media/external/images/media/1");
        assertEquals(new File("stubs/market/images/chair.png").getAbsolutePath(),
                form().findViewById(R.id.get_image_1).getTag(R.string.file_photo_tag));
        assertEquals(View.GONE, form().findViewById(R.id.label).getVisibility());

        form().findViewById(R.id.submit).performClick();
        Market.waitFor(() -> "preview".equals(TabsTest.shownTag(main)));
        View preview = main.getFragmentManager().findFragmentByTag("preview").getView();
        TextView runtime = (TextView) preview.findViewById(R.id.min_bid_fees).findViewById(R.id.value);
        String days = runtime.getText().toString();
        // Unlike the details screen, the preview's runtime is fixed text and must not change after
        // a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(days, runtime.getText().toString());
        LinearLayout fees = (LinearLayout) preview.findViewById(R.id.fees_table);
        assertEquals(3, fees.getChildCount());
        // The third fee row must show 0.75 formatted like the app does, with two decimals and the
        // euro sign in the default locale.
        assertEquals(String.format("%.2f €", 0.75f), ((TextView) fees.getChildAt(2).findViewById(R.id.value)).getText());

        confirmPreview();
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Der Artikel wurde eingestellt", shadowOf(success).getTitle());
        JsonObject stored = null;
        // The loop finds the new item by its unique title among all stored items.
        for (JsonObject item : Market.server().items.values()) {
            if (item.get("title").getAsString().equals("Tennisschläger")) {
                stored = item;
            }
        }
        assertEquals("anna", stored.get("user").getAsString());
        assertEquals(1, stored.getAsJsonArray("images").size());
        // Comparing byte lengths with the source image shows the photo was uploaded whole.
        assertEquals(Market.server().images.get("chair.png").length,
                Market.server().images.get(stored.getAsJsonArray("images").get(0).getAsString()).length);

        // The result dialog's first entry opens the details of the item just listed.
        shadowOf(success).clickOnItem(0);
        Market.waitFor(() -> "Tennisschläger".equals(BrowseTest.text(main, "details", R.id.title)));
        assertEquals("details", TabsTest.shownTag(main));
    }

    @Test
    public void presetTypeOpensTheFormDirectlyAndBackReturnsHome() {
        main.findViewById(R.id.fr_home_verkaufen_btn).performClick();
        TabsTest.shownTag(main);
        LoginTest.login(main, "bernd", "passwort", false);
        // For "bernd" the login goes straight to the sell form with a preset type and skips the
        // type page. The wait is on that form and his location.
        Market.waitFor(() -> "sell_item".equals(TabsTest.shownTag(main)) && text(R.id.location).equals("Hamburg"));
        assertEquals(View.VISIBLE, form().findViewById(R.id.num_items_layout).getVisibility());
        assertEquals(View.GONE, form().findViewById(R.id.min_bid_layout).getVisibility());
        // Back from this form returns to home, because the type page was never shown.
        main.onBackPressed();
        assertEquals("home", TabsTest.shownTag(main));
    }

    /** Logs in from the member page tab and follows a link of the user's item list. */
    private void openFromMemberPage(String nick, String password, String linkText) throws Exception {
        main.findViewById(R.id.main_page).performClick();
        TabsTest.shownTag(main);
        LoginTest.login(main, nick, password, false);
        WebView page = (WebView) main.findViewById(R.id.fr_main_page_wv);
        // The link is built on the user's actions URL, so it carries the same form as the member
        // page's item list.
        String link = Market.link(RequestUtils.getInstance().createUserActionsUrl(main), linkText);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals("sell_item", TabsTest.shownTag(main));
        // A non-empty title shows the item's values have been loaded into the form.
        Market.waitFor(() -> text(R.id.title).length() > 0);
    }

    private void submitAndConfirm() {
        form().findViewById(R.id.submit).performClick();
        Market.waitFor(() -> "preview".equals(TabsTest.shownTag(main)));
        confirmPreview();
    }

    @Test
    public void editChangesTheStoredItem() throws Exception {
        openFromMemberPage("anna", "geheim", "Bearbeiten");
        assertEquals("Antiker Stuhl aus Eiche", text(R.id.title));
        // When editing, the minimum bid is locked, and saving keeps the item's three existing
        // bids.
        assertFalse(form().findViewById(R.id.min_bid).isEnabled());
        type(R.id.description, "Neu beschrieben.");
        submitAndConfirm();
        assertEquals("Neu beschrieben.", Market.server().items.get("1000").get("description").getAsString());
        assertEquals(3, Market.server().items.get("1000").get("numbids").getAsInt());
    }

    @Test
    public void resellRelistsTheEndedItem() throws Exception {
        openFromMemberPage("bernd", "passwort", "Wiedereinstellen");
        assertEquals("Münzsammlung Deutschland", text(R.id.title));
        submitAndConfirm();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Market.waitFor(() -> "details".equals(TabsTest.shownTag(main))
                && "Münzsammlung Deutschland".equals(BrowseTest.text(main, "details", R.id.title)));
        View time = main.getFragmentManager().findFragmentByTag("details").getView().findViewById(R.id.min_bid_fees);
        // Relisting starts a new runtime, so the remaining time begins with "6 Tage 23h" instead
        // of the ended item's.
        assertTrue(((TextView) time.findViewById(R.id.value)).getText().toString().startsWith("6 Tage 23h"));
    }

    @Test
    public void copyStoresANewItemWithTheValues() throws Exception {
        int before = Market.server().items.size();
        openFromMemberPage("anna", "geheim", "Kopieren");
        assertEquals("Antiker Stuhl aus Eiche", text(R.id.title));
        // A copy is a new item, so the minimum bid can be changed, unlike an edit.
        assertTrue(form().findViewById(R.id.min_bid).isEnabled());
        submitAndConfirm();
        assertEquals(before + 1, Market.server().items.size());
        JsonObject copy = null;
        // The loop keeps the last value in the map's iteration order, which the assertions take to
        // be the copy.
        for (JsonObject item : Market.server().items.values()) {
            copy = item;
        }
        assertEquals("Antiker Stuhl aus Eiche", copy.get("title").getAsString());
        assertEquals("anna", copy.get("user").getAsString());
        assertEquals(0, copy.get("numbids").getAsInt());
    }

    @Test
    public void addDescriptionAppendsToTheItem() throws Exception {
        openFromMemberPage("anna", "geheim", "Beschreibung ergänzen");
        assertEquals(View.VISIBLE, form().findViewById(R.id.add_description_layout).getVisibility());
        // Only the added text can be entered here, so the title field is disabled.
        assertFalse(form().findViewById(R.id.title).isEnabled());
        // Quotes, "&" and "%" check that the added text is encoded on the way to the server.
        type(R.id.add_description, "Mit \"Sitzkissen\" & 100% Eiche.");
        submitAndConfirm();
        // The server appends the added text to the existing description after a "<br>".
        assertTrue(Market.server().items.get("1000").get("description").getAsString().endsWith("<br>Mit \"Sitzkissen\" & 100% Eiche."));
    }
}
