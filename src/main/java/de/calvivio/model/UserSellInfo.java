/*
 * Holder that pairs the default values for a sell form with the info on which of them may be
 * edited, with a plain getter and setter for each.
 */
package de.calvivio.model;

public class UserSellInfo {
    private DefaultSellValues item;
    private EditableInfo editable;

    public DefaultSellValues getItem() {
        return item;
    }

    public void setItem(DefaultSellValues item) {
        this.item = item;
    }

    public EditableInfo getEditable() {
        return editable;
    }

    public void setEditable(EditableInfo editable) {
        this.editable = editable;
    }
}
