/*
 * Wraps a context and a background task that takes a notification token. The task builds a
 * status-200 result whose json text embeds the token, and then logs that text on completion.
 */
package de.calvivio.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

public class PostUserNotificationToken {
    private static final String TAG = "egun";

    private Context context;

    public PostUserNotificationToken(Context ctx) {
        this.context = ctx;
    }

    private class httpTask extends AsyncTask<String, Void, HttpResultWrapper> {
        
        @Override
        protected HttpResultWrapper doInBackground(String... params) {
        	// Reads only the first parameter; running the task with no arguments throws
        	// ArrayIndexOutOfBoundsException.
        	String token = params[0];
            
            HttpResultWrapper httpResultWrapper = new HttpResultWrapper();
            // Only status and json are filled; stream stays null.
            httpResultWrapper.status = 200;
            httpResultWrapper.json = "{ success : true, token : " + token + " }";
            return httpResultWrapper;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(HttpResultWrapper result) {
            Log.d(TAG, "Token sent. result: " + result.json);
        }
    }
    
    /**
     * A non-static inner class, so each wrapper is created with a reference to an enclosing
     * PostUserNotificationToken.
     */
    public class HttpResultWrapper {
        public InputStream stream;
        public String json;
        public int status;
    }
}
