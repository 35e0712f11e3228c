/*
 * Starts MarketServer on the port in RequestUtils.SERVER_ROOT and launches SplashActivity. It then
 * advances the main looper by SPLASH_DELAY so the delayed start fires, and builds MainActivity
 * from the intent the splash screen started. For each activity it prints the visible texts by
 * walking the view tree from the decor view.
 */
package de.calvivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.calvivio.http.RequestUtils;
import de.calvivio.ui.MainActivity;
import de.calvivio.ui.SplashActivity;

import java.net.URI;
import java.time.Duration;

import marketstub.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric, against the market server stand-in: the launcher
 * activity, then the screen it opens, printed as the texts and labels of its visible views. Run by
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server must already be listening on the port the app's server root names before any
        // activity sends a request.
        MarketServer server = new MarketServer(URI.create(RequestUtils.SERVER_ROOT).getPort());
        System.out.println("Market server stand-in: " + server.getRoot());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash, "SplashActivity");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY));

        // Robolectric records the started intent instead of launching it, so MainActivity is built
        // from that intent here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work that setup queued on the main thread before the fragments are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = null;
        // If several fragments are visible, the tag of the last one in the manager's order wins;
        // the tag stays null if all are hidden.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown = fragment.getTag();
            }
        }
        print(main, "MainActivity, screen \"" + shown + "\"");
    }

    private static void print(Activity activity, String title) {
        System.out.println("=== " + title);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
