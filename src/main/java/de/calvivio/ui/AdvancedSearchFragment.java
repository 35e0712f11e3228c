/*
 * Shows the site's advanced search in a WebView with JavaScript, the app's user agent and built-in
 * zoom. Links to item list pages are caught before loading and passed to the host, which shows the
 * results itself. Any other navigation stays inside the WebView. goBack walks the WebView history
 * and tells the caller when there is none left, so the caller can handle back itself. loadUrl
 * needs onCreateView to have run first, because the WebView is only created there.
 */
package de.calvivio.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.calvivio.http.RequestUtils;

public class AdvancedSearchFragment extends HeaderFragment {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = createWebView();
        return webView;
    }

    @Override
    protected View createHeader() {
        // Returns no header view for this screen.
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setUserAgentString(RequestUtils.getInstance().createUserAgent());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new Client());
        return webView;
    }

    /**
     * Needs onCreateView to have run first; before that webView is null and this throws
     * NullPointerException.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void showSearchResult(String url) {
        host.showAdvancedSearchResult(url);
    }

    /**
     * Returns false when the WebView has no history, so the caller can handle the back press
     * itself.
     */
    public boolean goBack() {
        final boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Case-insensitive substring match on the whole URL; for example,
            // "…/LIST_ITEMS.PHP?cat=3" is caught. Returning true stops the WebView from loading
            // it, while returning false lets the WebView load the page itself.
            if (url != null && (url.toLowerCase().contains("items.php") || url.toLowerCase().contains("list_items.php"))) {
                AdvancedSearchFragment.this.showSearchResult(url);
                return true;
            }

            return false;
        }
    }
}
