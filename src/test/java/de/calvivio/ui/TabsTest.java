package de.calvivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    static String shownTag(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        String tag = null;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                tag = fragment.getTag();
            }
        }
        return tag;
    }

    @Test
    public void tabsSwitchScreensAndMemberPageAsksForLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int fragments = controller.get().getFragmentManager().getFragments().size();
        controller.recreate();
        MainActivity main = controller.get();
        assertEquals(fragments, main.getFragmentManager().getFragments().size());
        assertEquals("home", shownTag(main));

        main.findViewById(R.id.search).performClick();
        assertEquals("search", shownTag(main));

        main.findViewById(R.id.support).performClick();
        assertEquals("seller", shownTag(main));
        WebView help = (WebView) main.findViewById(R.id.fr_support_wv);
        assertEquals(RequestUtils.getInstance().getHelpAddress(), shadowOf(help).getLastLoadedUrl());

        main.findViewById(R.id.main_page).performClick();
        assertEquals("login", shownTag(main));

        main.findViewById(R.id.home).performClick();
        assertEquals("home", shownTag(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
