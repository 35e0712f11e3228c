/*
 * Login screen that checks the name and password are filled, optionally stores them, sends them
 * through RequestUtils and parses the JSON answer with Gson. On success it stores the session and
 * every Set-Cookie value, hides itself through the host and reports to the AuthenticationFragment
 * given to showLogin. On back it hides and reports a cancel instead. showLogin must be called
 * before either path, because both dereference previous.
 */
package de.calvivio.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.LoginResult;
import de.calvivio.model.PostUserNotificationToken;
import de.calvivio.utils.GsonUtils;
import de.calvivio.utils.PrefManager;
import de.calvivio.utils.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

public class LoginFragment extends HeaderFragment implements View.OnClickListener, IBackCallback, CompoundButton.OnCheckedChangeListener{

    /**
     * In-layout progress view rather than a dialog; it is hidden at start and then toggled by the
     * request handler.
     */
    private View waitingDlg;
    private Gson gson;
    private EditText userNameET;
    private EditText passwordET;
    /**
     * The fragment that asked for login; it receives either authFinish or onLoginCancel.
     */
    private AuthenticationFragment previous;
    private CheckBox savePWD;
    private PrefManager prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        prefs = new PrefManager(getActivity());
        initUI(view);
        init();
        return view;
    }

    private void initUI(View view) {
        Button submit = (Button) view.findViewById(R.id.fr_login_submit_btn);
        submit.setOnClickListener(this);
        userNameET = (EditText) view.findViewById(R.id.fr_login_username_et);
        passwordET = (EditText) view.findViewById(R.id.fr_login_password_et);
        passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // && binds tighter than ||, so either a hardware Enter key-down or the keyboard's
                // Done action submits.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                return false;
            }
        });
        savePWD = (CheckBox) view.findViewById(R.id.savePWD);
        savePWD.setOnCheckedChangeListener(this);
        // Fields are prefilled only when all three saved values exist; savePwd alone, with the
        // name cleared, does nothing.
        if (prefs.savePwd && prefs.userName != null && prefs.userPass != null) {
            savePWD.setChecked(true);
            userNameET.setText(prefs.userName);
            passwordET.setText(prefs.userPass);
        }
        waitingDlg = view.findViewById(R.id.waiting);
        waitingDlg.setVisibility(View.GONE);
    }

    private void init() {
        gson = createGson();
    }

    public void showLogin(AuthenticationFragment previous) {
        this.previous = previous;
    }

    public void hideLogin() {
        host.hideLogin(previous);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Unchecking wipes the stored credentials at once. Checking stores nothing until the next
        // submit in sendLoginRequest.
        if (!checked) {
            prefs.savePref("userPass", null);
            prefs.savePref("userName", null);
            prefs.savePref("savePwd", false);
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for any click, even one that doesn't submit.
        hideKeyboard(passwordET);
        switch (view.getId()) {
            case R.id.fr_login_submit_btn:
                login();
                break;
            default:
                break;
        }
    }

    private void login() {
        if (isValidFields()) {
            hideKeyboard(passwordET);
            sendLoginRequest();
        }
    }

    /**
     * Both fields are checked without stopping early, so an empty name and an empty password each
     * get an error mark at the same time.
     */
    private boolean isValidFields() {
        boolean isValid = true;
        if (userNameET.getText().toString().isEmpty()) {
            userNameET.setError(host.getResources().getString(R.string.fr_login_empty_field));
            isValid = false;
        }
        if (passwordET.getText().toString().isEmpty()) {
            passwordET.setError(host.getResources().getString(R.string.fr_login_empty_field));
            isValid = false;
        }
        return isValid;
    }

    private void sendLoginRequest() {
        String login = userNameET.getText().toString();
        String password = passwordET.getText().toString();
        // Credentials are saved before the request is sent, so they are kept even when the login
        // then fails.
        if (savePWD.isChecked()) {
            prefs.savePref("userPass", password);
            prefs.savePref("userName", login);
            prefs.savePref("savePwd", true);
        }
        // The waiting view is shown here and again in the handler's onStart; onFinish hides it
        // after either success or failure.
        waitingDlg.setVisibility(View.VISIBLE);
        login(login, password, new LoginResHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LoginResult res;
                try {
                    res = gson.fromJson(responseString, LoginResult.class);
                    // An empty body parses to null and is refused like a malformed one.
                    if (res == null) {
                        throw new JsonSyntaxException("empty login answer");
                    }
                } catch (JsonSyntaxException ex) {
                    Log.e(LoginFragment.class.getName(), ex.getMessage(), ex);
                    Toast.makeText(host, R.string.load_page_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                // A null error means success. Otherwise the error object's value is shown as the
                // message and the session stays unchanged.
                if (res.getError() == null) {
                    // Session and cookies are stored before onAuthFinish hands control back, and
                    // the token post is created only after that.
                    PrefUtils.setSession(host, res.getSession());
                    setCookie(headers);
                    Log.d("shop", "login: " + headers);
                    onAuthFinish();
                    new PostUserNotificationToken(host);
                } else {
                    Toast.makeText(host, res.getError().getValue(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void login(String name, String pwd, LoginResHandler handler) {
        try {
            // An UnsupportedEncodingException from building the request is logged and shown as a
            // toast instead of reaching the caller.
            RequestUtils.getInstance().login(host, name, pwd, handler);
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            Toast.makeText(host, "Incorrect encoding", Toast.LENGTH_LONG).show();
        }
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates in the answer are read with GsonUtils.DATE_FORMAT; a value that doesn't match
        // becomes null instead of failing the whole parse.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // A new SimpleDateFormat is made per call, since that class keeps mutable parse
                // state.
                SimpleDateFormat s = new SimpleDateFormat(GsonUtils.DATE_FORMAT);
                Date d = null;
                try {
                    d = s.parse(json.getAsString());
                } catch (ParseException ex) {
                }
                return d;
            }
        });
        return gsonBuilder.create();
    }

    private void setCookie(Header[] headers) {
        CookieSyncManager syncManager = CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();
        Set<String> set = new HashSet<String>();
        // Every Set-Cookie header is stored under SERVER_ROOT in the WebView cookie store and
        // collected. The HashSet drops repeated values, and an answer without any such header
        // still yields an empty set.
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                cookieManager.setCookie(RequestUtils.SERVER_ROOT, header.getValue());
                set.add(header.getValue());
            }
        }
        // After sync has flushed the WebView store, the same set goes to the preferences and to
        // RequestUtils.
        syncManager.sync();
        PrefUtils.saveCookies(getActivity(), set);
        RequestUtils.getInstance().setCookies(set);
    }


    /**
     * Shared callbacks for the login request; success handling is added by the anonymous subclass
     * in sendLoginRequest.
     */
    private class LoginResHandler extends TextHttpResponseHandler {

        @Override
        public void onStart() {
            waitingDlg.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            waitingDlg.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Any HTTP failure, including a server error status, shows the same connection error.
            Toast.makeText(getActivity(), getActivity().getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        hideLogin();
        previous.onLoginCancel();
        return false;
    }

    private void onAuthFinish() {
        // Same hide step as back, but followed by authFinish instead of onLoginCancel.
        hideLogin();
        previous.authFinish(host);
    }

    @Override
    protected View createHeader() {
        View header = View.inflate(getActivity(), R.layout.ab_text_and_btn, null);
        TextView title = (TextView) header.findViewById(R.id.ab_title_tv);
        title.setText(getString(R.string.ab_title_login));
        // The shared header layout has an advanced button that the login screen hides.
        View advanced = header.findViewById(R.id.ab_erweitert_ibtn);
        advanced.setVisibility(View.GONE);
        return header;
    }

}
