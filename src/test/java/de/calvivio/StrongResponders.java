/*
 * Replaces sendMessage of the library's response handler. Instead of handing the message on, it
 * posts a task to the main looper, and the lambda of that task captures the real response handler
 * object. This keeps the handler reachable until a test idles the looper, and then handleMessage
 * runs with the original message, in posting order.
 */
package de.calvivio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test host shadow of android-async-http's response handler. The library hands each answer to
 * the main thread through a handler that reaches the app's response handler by a weak reference
 * only; Robolectric's main looper runs only when a test idles it, and a garbage collection in
 * between would lose the answer. This posts each message with the response handler held, as a
 * phone's main thread, which runs all the time, in effect does.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler", isInAndroidSdk = false)
public class StrongResponders {
    @RealObject
    private Object responder;

    @Implementation
    protected void sendMessage(Message message) {
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(responder, "handleMessage",
                ClassParameter.from(Message.class, message)));
    }
}
