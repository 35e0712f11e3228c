/*
 * Read by Gson; a missing key leaves its field null, and getFees returns the stored array itself.
 */
package de.calvivio.model;

/**
 * Answer to a sell preview or confirm: the fees of the preview and an optional message.
 */
public class UploadResponse {
    private String message;
    private Fees[] fees;

    public String getMessage() {
        return message;
    }

    public Fees[] getFees() {
        return fees;
    }
}
