/*
 * Pairs an error code string with its message in two public fields.
 */
package de.calvivio.model;

public class ResultError {
    public String error;
    public String errorMessage;
}
