/*
 * One level of a category tree as read from a response: the parent, the child categories, and the
 * id and name of the current level.
 */
package de.calvivio.model;

public class ShoppingCategoriesList {
    private String parent;
    private ShoppingCategory[] categories;
    private String current;
    private String current_name;

    public String getParent() {
        return parent;
    }

    /**
     * Returns the array itself, not a copy; it may be null if the response had no categories.
     */
    public ShoppingCategory[] getCategories() {
        return categories;
    }

    
    public String getCurrent() {
        return current;
    }

    public String getCurrentName() {
        return current_name;
    }

}
