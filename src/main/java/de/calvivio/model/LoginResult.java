package de.calvivio.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The PHPSESSID key is mapped onto sessionId through the Gson annotation.
 */
public class LoginResult {
    // Session ID
    @SerializedName("PHPSESSID")
    private String sessionId;
    private String action;
    private String href;
    private List<ResultError> errors;

    public String getSession() {
        return sessionId;
    }
    public NameValuePair getError() {
        // Only the first error is returned. A null or empty list gives null.
        return (errors!=null && !errors.isEmpty()) ? new BasicNameValuePair(errors.get(0).error, errors.get(0).errorMessage) : null;
    }
}
