/*
 * One entry of a category list: its number, exposed as getCategoryIndex, its child value and its
 * display name.
 */
package de.calvivio.model;

public class ShoppingCategory {
    private Integer cat;
    private String child;
    private String name;

    public String getChild() {
        return child;
    }

    /**
     * Boxed, so it is null when the entry carried no cat value.
     */
    public Integer getCategoryIndex() {
        return cat;
    }

    public String getName() {
        return name;
    }

}
