/*
 * Shows site pages in a WebView and sends certain link clicks to native screens through host
 * instead of loading them. Each time the fragment becomes visible it first checks whether
 * authentication is needed. If it is, the page stays hidden until onAuthFinish loads the main
 * page. If not, the main page loads on the first visible show only. The header's back and forward
 * buttons step through the WebView history. After every finished page they are enabled or disabled
 * again.
 */
package de.calvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.utils.PrefUtils;

public class MainPageFragment extends WebFragment {

    /**
     * Assigned in createHeader and read by checkHistoryBtns, so the history buttons can be updated
     * only once the header has been built.
     */
    private View back;
    private View forward;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(
                R.layout.fragment_main_page, container, false);
        initWebView(root, R.id.fr_main_page_wv);
        // Client makes every link click pass through shouldOverrideUrlLoading below before the
        // WebView loads it.
        webView.setWebViewClient(new Client());
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The authentication check runs before anything else on each show, and it hides the page
        // until onAuthFinish makes it visible again.
        if(!hidden && PrefUtils.isAuthenticationRequired(getActivity())){
        	requireAuthorization();
        	webView.setVisibility(View.GONE);
        }else{
	        // A null URL means nothing has been loaded yet. So only the first visible show loads
	        // the main page, and later shows keep the current page and its history.
	        if (!hidden && webView.getUrl() == null) {
	        	webView.setVisibility(View.VISIBLE);
	            loadMainPage();
	        }
        }
    }

    private void loadMainPage(){
        String url = RequestUtils.getInstance().getMainPageAddress();
        webView.loadUrl(url);
    }

    /**
     * The URL is built from host. Whatever page is open is replaced, and the new page is added to
     * the back history.
     */
    public void loadUserActions() {
        String url = RequestUtils.getInstance().createUserActionsUrl(host);
        webView.loadUrl(url);
    }

    @Override
    protected void onAuthFinish(){
    	webView.setVisibility(View.VISIBLE);
    	loadMainPage();
    	host.showMainPage();
    }

    @Override
    public void onLoginCancel(){
    	// Cancelling the login closes the whole activity, not just this fragment.
    	getActivity().finish();
    }

    @Override
    protected View createHeader() {
        View header = View.inflate(getActivity(), R.layout.ab_text_two_btn, null);

        TextView titleView = (TextView) header.findViewById(R.id.ab_title_tv);
        titleView.setText(getString(R.string.ab_title_mein_egun));
        back = header.findViewById(R.id.ab_back_ibtn);
        back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    goBack();
                }
            });

        forward = header.findViewById(R.id.ab_forward_ibtn);
        forward.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    goForward();
                }
            });
        // Sets the buttons' starting state from the history the WebView already has when the
        // header is built.
        checkHistoryBtns();
        return header;
    }

    private void checkHistoryBtns() {
        forward.setEnabled(webView.canGoForward());
        back.setEnabled(webView.canGoBack());
    }

    /**
     * Both navigation helpers check the history first, so a tap with nothing to go back or forward
     * to does nothing.
     */
    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The checks run top to bottom and the first match wins. Returning true keeps the
            // WebView from loading the URL, and returning false lets it load normally. For
            // example, a mailto link opens a chooser for sending mail and the page stays where it
            // is.
            if (url.contains("mailto")) {
                final Intent intent = new Intent(
                        android.content.Intent.ACTION_SENDTO,
                        Uri.parse(url));
                startActivity(Intent.createChooser(intent,
                        getActivity().getString(R.string.fr_web_send_mail)));
                return true;
            }
            if (url.contains("list_items.php")) {
                host.showMainPageSearchResult(url);
                return true;
            }
            if (url.contains("market//item.php?id=")) {
                host.showDetails(url);
                return true;
            }
            if (url.contains("user_edit_item.php")) {
                // The id is the link's "id" parameter: "...user_edit_item.php?id=42&x=1" gives 42.
                final String id = Uri.parse(url).getQueryParameter("id");
                host.showEditSellItem(Integer.valueOf(id));
                return true;
            }
            if (url.contains("sell.php?action=copy&from=")) {
                final String id = Uri.parse(url).getQueryParameter("from");
                host.showCopySellItem(Integer.valueOf(id));
                return true;
            }
            if (url.contains("sell.php?action=resell&id=")) {
                final String id = Uri.parse(url).getQueryParameter("id");
                host.showResellItem(Integer.valueOf(id));
                return true;
            }
            // A sell-item URL without a numeric format falls through to return false, so the
            // WebView loads it itself. Because of the else, APPEND_DESCRIPTION_URL is checked only
            // for URLs that do not start with the sell-item address.
            if (url.startsWith(RequestUtils.SERVER_ROOT + RequestUtils.SELL_ITEM)) {
                final Integer aucType = getAucType(url);
                if (aucType != null) {
                    host.showSellFormWithAucType(aucType);
                    return true;
                }
            } else if (url.contains(RequestUtils.APPEND_DESCRIPTION_URL)) {
                final String id = Uri.parse(url).getQueryParameter("id");
                host.showAddDescription(Integer.valueOf(id));
                return true;
            }

            return false;
        }

        /**
         * Returns null when there is no "format=" parameter with a number: "format=3" gives 3,
         * "format=12" gives 12, an empty or other value null.
         */
        private Integer getAucType(String url) {
            // AUC_TYPE_PARAM only decides whether to look further. The value returned is always
            // read from the parsed "format" query parameter.
            final int formatIndex = url.indexOf(RequestUtils.AUC_TYPE_PARAM);
            if (formatIndex != -1) {
                String format = Uri.parse(url).getQueryParameter("format");
                return format != null && format.matches("\\d+") ? Integer.valueOf(format) : null;
            }
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After any page finishes, the view is shown and both history buttons are set from the
            // new history.
            view.setVisibility(View.VISIBLE);
            checkHistoryBtns();
            super.onPageFinished(view, url);
        }
    }

}
