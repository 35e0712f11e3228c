/*
 * Screen for choosing an auction type before selling. It loads the site's type-choice page into a
 * WebView and, at the same time, asks the server for the user's status. If that status already
 * names a type, the choice page's back stack entry is popped and the sell form opens with that
 * type. Otherwise the user picks on the page. Links to the sell page that carry a numeric format
 * parameter are then caught and turned into the same host call. Links that don't match are loaded
 * normally in the WebView.
 */
package de.calvivio.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.calvivio.http.GsonHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.UserStatus;

public class AuctionChooseFragment extends HeaderFragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebClient());

        webView.getSettings().setUserAgentString(RequestUtils.getInstance().createUserAgent());
        return webView;
    }

    /**
     * Needs onCreateView to have run first. The page load and the status check run side by side,
     * so either one may open the sell form first.
     */
    public void showChooseAucType() {
        webView.loadUrl(RequestUtils.AUCTION_TYPE_URL);

        checkAucType();
    }

    private void checkAucType() {
        RequestUtils.getInstance().checkAucType(new AucCheckHandler(host));
    }

    private void showSellItem(Integer aucType) {
        host.showSellFormWithAucType(aucType);
    }

    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // Accepts either the configured sell URL prefix or the fixed prefix below with its
            // double slash.
            if (urlStr.startsWith(RequestUtils.SERVER_ROOT + RequestUtils.SELL_ITEM)
                    || urlStr.startsWith("http://m.calvivio.de/market//sell.php")) {
                Integer aucType = getAucType(urlStr);

                // With no usable type, returning false lets the WebView load the link itself.
                if (aucType != null) {
                    showSellItem(aucType);
                    return true;
                }
            }

            return false;
        }

        /**
         * Reads the number of the "format" parameter. For example, "sell.php?format=2" gives 2; an
         * empty or other value gives null.
         */
        private Integer getAucType(String urlStr) {
            Integer res = null;

            // The format parameter is only read when the URL text contains the configured type
            // parameter.
            int pos = urlStr.indexOf(RequestUtils.AUC_TYPE_PARAM);
            if (pos != -1) {
                String format = Uri.parse(urlStr).getQueryParameter("format");
                res = format != null && format.matches("\\d+") ? Integer.valueOf(format) : null;
            }

            return res;
        }
    }

    @Override
    protected View createHeader() {
        // Returns no header view for this screen.
        return null;
    }

    private class AucCheckHandler extends GsonHandler<UserStatus> {

        public AucCheckHandler(Context context) {
            super(context, UserStatus.class);
        }

        @Override
        public void onSuccess(UserStatus userStatus) {
            // For example, "sell.php?format=2" becomes "2" and then 2. A remainder that is not a
            // number makes Integer.valueOf throw NumberFormatException.
            final String sellSelect = userStatus.getSellSelect();
            String typeStr = sellSelect != null ? sellSelect.replace("sell.php?format=", "") : null;
            Integer aucType = (typeStr != null) ? Integer.valueOf(typeStr)
                    : null;

            // Without a type in the status, the choice page stays up for the user.
            if (aucType == null) {
                return;
            }

            // Pops the choice page's back stack entry synchronously, so going back from the sell
            // form does not return to it.
            FragmentManager fm = host.getFragmentManager();
            fm.popBackStackImmediate();

            showSellItem(aucType);
        }

    }

}
