/*
 * Holds one fee, a value and a description set by the constructor; code and field are never
 * assigned in this class.
 */
package de.calvivio.model;

public class Fees {
    private String code;
    private String field;
    private Float val;
    private String descr;

	public Fees(String reason, Float value) {
		val = value;
		descr = reason;
	}
	
	public String getCode() {
        return code;
    }
    public String getField() {
        return field;
    }
    public Float getVal() {
        return val;
    }
    public String getDescr() {
        return descr;
    }
}
