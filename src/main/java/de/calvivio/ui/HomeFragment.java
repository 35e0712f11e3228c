/*
 * Home screen that routes taps to host screens: the category browser, item lists in one of five
 * modes each with a matching title, selling, and a button that logs in or out. The button's icon
 * follows PrefUtils.isAuthenticationRequired and is refreshed on creation, whenever the fragment
 * is shown again, and after a logout answer. Selling needs a session, so without one it first asks
 * for login and sets showSell, which onAuthFinish reads to continue to the auction types.
 */
package de.calvivio.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calvivio.R;
import de.calvivio.http.InternetDownloadHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.PostUserNotificationToken;
import de.calvivio.utils.PrefUtils;

public class HomeFragment extends AuthenticationFragment implements
		View.OnClickListener {

	/**
	 * Set only when selling triggered the login, so onAuthFinish knows whether to continue to the
	 * auction types; it is reset there.
	 */
	private boolean showSell = false;
    private View logout;
    private LogoutHandler logoutHandler;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A PostUserNotificationToken is built with the host each time this fragment is created,
        // and nothing here keeps the object.
        new PostUserNotificationToken(host);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		view.findViewById(R.id.fr_home_kaufen_btn).setOnClickListener(this);
		view.findViewById(R.id.fr_home_verkaufen_btn).setOnClickListener(this);
		view.findViewById(R.id.fr_home_last_min_iv).setOnClickListener(this);
		view.findViewById(R.id.fr_home_neu_iv).setOnClickListener(this);
		view.findViewById(R.id.fr_home_heiss_iv).setOnClickListener(this);
		view.findViewById(R.id.fr_home_1euro_iv).setOnClickListener(this);
		view.findViewById(R.id.fr_home_galerie_iv).setOnClickListener(this);
        logout = view.findViewById(R.id.fr_home_logout_btn);
		logout.setOnClickListener(this);
		logout.setBackgroundResource(getLoginBackground());
        logoutHandler = new LogoutHandler(host);
		return view;
	}



    @Override
    public void onHiddenChanged(boolean hidden) {
        // The icon is refreshed only on show, since the session may have changed while another
        // screen was on top.
        if (!hidden) {
            logout.setBackgroundResource(getLoginBackground());
        }
        super.onHiddenChanged(hidden);
    }

    private int getLoginBackground() {
        return PrefUtils.isAuthenticationRequired(host) ? R.drawable.sel_login_btn : R.drawable.sel_logout_btn;
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fr_home_kaufen_btn:
			host.showCategories();
			break;

		case R.id.fr_home_verkaufen_btn:
			showAucTypes();
			break;

		case R.id.fr_home_last_min_iv:
			host.showItems(RequestUtils.LAST_MODE, host.getString(R.string.last_minute));
			break;
		case R.id.fr_home_heiss_iv:
			host.showItems(RequestUtils.HIGH_MODE, host.getString(R.string.popular));
			break;
		case R.id.fr_home_neu_iv:
			host.showItems(RequestUtils.NEW_MODE, host.getString(R.string.new_str));
			break;
		case R.id.fr_home_galerie_iv:
			host.showItems(RequestUtils.GALLERY_MODE, host.getString(R.string.gallery));
			break;
		case R.id.fr_home_1euro_iv:
			host.showItems(RequestUtils.ONE_EURO_MODE, host.getString(R.string.one_euro));
			break;
        case R.id.fr_home_logout_btn:
            // The preference check that chooses the icon also chooses the action.
            if (PrefUtils.isAuthenticationRequired(getActivity())) {
                login();
            } else {
                logout();
            }
			break;
		}
	}

	private void showAucTypes() {
		showSell = true;
        if (PrefUtils.isAuthenticationRequired(getActivity())) {
            login();
		} else {
			host.showAuctionTypes();
		}
	}

	public void login() {
        requireAuthorization();

	}

	public void logout() {
        // The session is cleared locally right after the request is sent, without waiting for the
        // server's answer; the handler only manages the progress dialog and the icon.
        RequestUtils.getInstance().logout(getActivity(), logoutHandler);
        PrefUtils.clearSession(getActivity());
	}

    private class LogoutHandler extends InternetDownloadHandler {
        ProgressDialog waiting;

        public LogoutHandler(Context context) {
            super(context);
        }

        @Override
        public void onStart() {
            super.onStart();
            String waitingText = host.getString(R.string.waiting_please);
            waiting = ProgressDialog.show(host, "", waitingText);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // This relies on onStart having created the dialog. The icon switches to login
            // whatever the outcome, matching the session already cleared in logout.
            waiting.dismiss();
            logout.setBackgroundResource(R.drawable.sel_login_btn);
        }
    }

	@Override
	protected void onAuthFinish() {
		if (showSell) {
			// Two back stack entries are dropped at once before the auction types are shown. This
			// runs only for a login started from the sell button.
			getFragmentManager().popBackStackImmediate();
            getFragmentManager().popBackStackImmediate();
			showSell = false;
			host.showAuctionTypes();
		}
	}

    @Override
    protected ActionBar.LayoutParams createHeaderParams() {
        ActionBar.LayoutParams  params = super.createHeaderParams();
        // Right gravity places the home header at the right end of the action bar.
        params.gravity = Gravity.RIGHT;
        return params;
    }

    @Override
	protected View createHeader() {
        return View.inflate(getActivity(), R.layout.home_header, null);
	}
}
