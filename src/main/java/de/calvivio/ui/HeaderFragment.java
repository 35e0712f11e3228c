/*
 * Base for fragments that place their own custom view in the activity's action bar. onCreate keeps
 * the activity as host. onActivityCreated builds the header view, its layout params and the bar
 * background once. showActionBar installs them whenever onHiddenChanged reports the fragment as
 * shown. Subclasses supply createHeader and may adjust createHeaderParams.
 */
package de.calvivio.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import de.calvivio.R;

public abstract class HeaderFragment extends Fragment {
	private View header;
	private Drawable headerBack;
	private ActionBar.LayoutParams params;

    protected MainActivity host;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        host = (MainActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		header = createHeader();
        params = createHeaderParams();
        headerBack = getResources().getDrawable(R.drawable.unselected_bg);
	}

    public void onHiddenChanged(boolean hidden) {
        // Hide changes can arrive while the fragment is detached, when getActivity in
        // showActionBar would have no activity to return.
        if (!isAdded()) {
            return;
        }
        showActionBar(!hidden);
    }

    protected ActionBar.LayoutParams createHeaderParams() {
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        return params;
    }

	protected abstract View createHeader();

	protected void showActionBar(boolean visible) {
		ActionBar bar = getActivity().getActionBar();
		if (bar == null) {
			return;
		}
		bar.setBackgroundDrawable(headerBack);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Background and display mode are set even when hiding. The custom view is swapped in only
		// when visible and only after onActivityCreated has built it.
		if (visible && header != null) {
			header.setPadding(20, 0, 20, 0);
			bar.setCustomView(header, params);
			bar.show();
		}
	}
}
