/*
 * Gson target; errors stays null when the answer lacks it.
 */
package de.calvivio.model;

/**
 * Error answer whose errors are plain texts, e.g. {"errors":["..."]}.
 */
public class StringMsg {
    private String[] errors;

    public String[] getErrors() {
        return errors;
    }
}
