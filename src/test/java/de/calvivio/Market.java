/*
 * Helpers shared by the test classes. A MarketServer is created lazily and kept in a static field
 * for the whole JVM. A scraper pulls a link target out of a served HTML page. A polling wait pumps
 * the Robolectric main looper.
 */
package de.calvivio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.calvivio.http.RequestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import marketstub.MarketServer;

/**
 * Test helper: the market server stand-in, started once in this JVM on the port the app's
 * server setting names, and a wait for the app's asynchronous answers.
 */
public final class Market {
    private static MarketServer server;

    public static synchronized MarketServer server() {
        // The method is synchronized, so two callers can never start two servers on the same port.
        if (server == null) {
            try {
                // The IOException becomes unchecked, so callers need no throws clause.
                server = new MarketServer(URI.create(RequestUtils.SERVER_ROOT).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The first link of a page of the stand-in whose text is the given one. */
    public static String link(String pageUrl, String text) throws IOException {
        String html;
        try (InputStream in = new URL(pageUrl).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The link text is quoted so that characters such as a dot match literally. Only this
        // exact markup matches, with href as the only attribute; the href, which cannot contain a
        // double quote, is group 1.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!link.find()) {
            throw new AssertionError("no link " + text + " in " + html);
        }
        return link.group(1);
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets answers that are already posted run before the check; the 20 ms
            // sleep gives the HTTP threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }
}
