/*
 * Base handler for text HTTP requests: it makes an optional waiting view visible on start and gone
 * on finish, and shows a connection-error toast on failure. Subclasses reuse context for their own
 * messages.
 */
package de.calvivio.http;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;

import de.calvivio.R;

import org.apache.http.Header;

public class InternetDownloadHandler extends TextHttpResponseHandler {

    /**
     * View displaying a progress dialog.
     */
    private View waitingDlg;

    /**
     * Context for displaying user messages.
     */
    protected Context context;

    public InternetDownloadHandler(Context context) {
        // With no waiting view, onStart and onFinish change nothing on screen.
        this(context, null);
    }

    public InternetDownloadHandler(Context context, View waitingDlg) {
        this.context = context;
        this.waitingDlg = waitingDlg;
    }

    @Override
    public void onStart() {
        if (this.waitingDlg != null) {
            this.waitingDlg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinish() {
        if (this.waitingDlg != null) {
            this.waitingDlg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Shows the same message for every failure the client reports; status, headers and body
        // are ignored.
        Toast toast = Toast.makeText(this.context, context.getString(R.string.internet_connection_error), Toast.LENGTH_LONG);
        toast.show();
    }

}
