/*
 * Gson target; getMsg returns null when the answer lacks msg.
 */
package de.calvivio.model;

/**
 * Confirm answer that carries only a message, e.g. {"msg":"..."}.
 */
public class SuccessMessage {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
