/*
 * Shows the help page in a web view set up by WebFragment.initWebView. The page is loaded each
 * time the fragment becomes visible rather than when it is created, and caching is off. The header
 * reuses the title-and-button layout with the button hidden, and onAuthFinish does nothing.
 */
package de.calvivio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;

public class SupportFragment extends WebFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_support, container, false);
		initWebView(root, R.id.fr_support_wv);
		return root;
	}
	
	@Override
	protected View createHeader()
	{
		View result = View.inflate(getActivity(), R.layout.ab_text_and_btn, null);
		
		String titleText = getString(R.string.ab_title_help);
		TextView title = (TextView) result.findViewById(R.id.ab_title_tv);
		title.setText(titleText);
		
		View erweitertIbtn = result.findViewById(R.id.ab_erweitert_ibtn);
		erweitertIbtn.setVisibility(View.GONE);
		return result;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			// Reloading on every showing fetches the help page fresh each time.
			webView.loadUrl(RequestUtils.getInstance().getHelpAddress());
		}
	}
	
	@Override
	protected void onAuthFinish()
	{
		// nothing
	}
}
