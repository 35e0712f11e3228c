package de.calvivio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.calvivio.http.RequestUtils;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import marketstub.MarketServer;

/**
 * Test helper: the market server stand-in, started once in this JVM on the port the app's
 * server setting names, and a wait for the app's asynchronous answers.
 */
public final class Market {
    private static MarketServer server;

    public static synchronized MarketServer server() {
        if (server == null) {
            try {
                server = new MarketServer(URI.create(RequestUtils.SERVER_ROOT).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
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
