/*
 * Wraps an array of ResultError entries, with getter and setter.
 */
package de.calvivio.model;

public class ErrorMsg {

    private ResultError[] errors;

	public ResultError[] getErrors() {
		return errors;
	}

	public void setErrors(ResultError[] errors) {
		this.errors = errors;
	}
}
