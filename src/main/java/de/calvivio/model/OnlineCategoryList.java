/*
 * Holds a category list and an untyped extra-fields object, public and readable through getters.
 */
package de.calvivio.model;

public class OnlineCategoryList {
    public ShoppingCategoriesList categories;
    public Object extraFields;

    public ShoppingCategoriesList getCategories() {
        return categories;
    }

    public Object getExtraFields() {
        return extraFields;
    }
}
