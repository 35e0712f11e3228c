/*
 * Base for fragments that show web content. Subclasses call initWebView with their root view and
 * the WebView id, then use the protected webView field. The setup enables JavaScript and zoom,
 * sets the app's user agent, turns off the cache, sends links containing "mailto" to a mail app
 * chooser and makes the view visible once a page has finished. webViewCanGoBack and webViewGoBack
 * expose the web history for back navigation.
 */
package de.calvivio.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;

public abstract class WebFragment extends AuthenticationFragment
{
	protected WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView(View root, int resId)
	{
		String userAgent = RequestUtils.getInstance().createUserAgent();
		
		webView = (WebView) root.findViewById(resId);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(userAgent);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// A URL containing "mailto" anywhere goes to an ACTION_SENDTO chooser; returning
				// true keeps the WebView from loading it.
				if (url.contains("mailto"))
				{
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					WebFragment.this.startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.fr_web_send_mail)));
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Sets the view visible after each completed page load.
				view.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
		});
	}
	
	public boolean webViewCanGoBack()
	{
		// Before initWebView has run there is no web history, so the answer is false.
		if (webView == null)
		{
			return false;
		}
		return webView.canGoBack();
	}
	
	public void webViewGoBack()
	{
		// No null check here: callers should ask webViewCanGoBack first.
		webView.goBack();
	}
}
