/*
 * Base for screens that need a login. requireAuthorization asks the host to show the login and
 * passes this fragment along. When login succeeds, authFinish records the login date in
 * preferences and then calls the subclass's onAuthFinish. onLoginCancel does nothing unless a
 * subclass overrides it.
 */
package de.calvivio.ui;

import android.content.Context;

import de.calvivio.utils.PrefUtils;

public abstract class AuthenticationFragment extends HeaderFragment {

    protected void requireAuthorization() {
        host.showLogin(this);
    }

    protected void authFinish(Context context) {
        // The date is saved before the subclass hook runs, so onAuthFinish already sees the stored
        // login.
        PrefUtils.setLoginDate(context);

        onAuthFinish();
    }

    protected abstract void onAuthFinish();

    public void onLoginCancel() {

    }

}
