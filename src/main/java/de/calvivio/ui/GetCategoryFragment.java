/*
 * Walks the user down a category tree to pick one for a sale item. Tapping a category that has a
 * child list replaces the list; tapping a leaf closes this screen and passes the leaf's index to
 * host.showSellItem. Back climbs to parentPath while one is set.
 */
package de.calvivio.ui;

import android.view.View;
import android.widget.AdapterView;

import de.calvivio.model.ShoppingCategory;

public class GetCategoryFragment extends CategoriesListFragment {
    private int categoryViewId;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShoppingCategory cat = (ShoppingCategory) parent.getAdapter().getItem(position);
        if (cat.getChild() != null) {
            showCategories(host.readCategories(cat.getChild()));
        } else {
            // The pop runs first, so showSellItem acts on the screen below this list.
            getFragmentManager().popBackStackImmediate();
            host.showSellItem(categoryViewId, String.valueOf(cat.getCategoryIndex()));
        }
    }

    public void showRootCategories(int id) {
        categoryViewId = id;
        super.showRootCategories();
    }

	@Override
	public boolean onBackPressed() {
		boolean back = true;
		if (parentPath != null) {
            back = false;
            showCategories(host.readCategories(parentPath));
		}
		return back;
	}
}
