/*
 * Shows one level of the shopping category tree as a name-sorted list, with a header that shows
 * either the level's name or a logo. Each level comes from `host.readCategories` and arrives as a
 * `ShoppingCategoriesList`. `showCategories` records that level's parent and current paths. Back
 * navigation reads the parent path to climb one level. A tap hands the tapped category and both
 * paths to the host. `showCategories` touches the header views, so `createHeader` and
 * `onCreateView` must have run before it.
 */
package de.calvivio.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.calvivio.R;
import de.calvivio.model.ShoppingCategoriesList;
import de.calvivio.model.ShoppingCategory;
import de.calvivio.utils.ResUtils;

import java.util.Arrays;
import java.util.Comparator;

public class CategoriesListFragment extends HeaderFragment implements IBackCallback, AdapterView.OnItemClickListener {

    private ListView categoriesList;

    /**
     * Paths of the shown level, both taken from its `ShoppingCategoriesList`; `parentPath` is null
     * when the level has no parent.
     */
    protected String parentPath;
    protected String currentPath;
    private TextView title;
    private View logo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty adapter is set so the list is usable before any level has been loaded.
        categoriesList = (ListView) inflater.inflate(R.layout.simple_list, null);
        categoriesList.setAdapter(new CategoriesAdapter(getActivity(), new ShoppingCategory[0]));
        categoriesList.setOnItemClickListener(this);
        return categoriesList;
    }

    public void showRootCategories() {
        showCategories(host.readCategories(ResUtils.ROOT_CATEGORIES_FILENAME));
    }

    public void showCategories(ShoppingCategoriesList scl) {
        parentPath = scl.getParent();
        currentPath = scl.getCurrent();
        CategoriesAdapter categoriesAdapter = createAdapter(scl.getCategories());
        categoriesList.setAdapter(categoriesAdapter);
        String currentName = scl.getCurrentName();
        // A null name marks the root level, which shows the logo in place of a title.
        if (currentName != null) {
            title.setText(currentName);
            title.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
        }
    }

    private CategoriesAdapter createAdapter(ShoppingCategory [] categories) {
        // Sorts the caller's array in place with case-sensitive `String.compareTo`, so "Zubehör"
        // comes before "auto".
        Arrays.sort(categories, new Comparator<ShoppingCategory> () {

			@Override
			public int compare(ShoppingCategory lhs, ShoppingCategory rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}});
        return new CategoriesAdapter(getActivity(), categories);
    }

    private class CategoriesAdapter extends ArrayAdapter<ShoppingCategory> {

        public CategoriesAdapter(Context context, ShoppingCategory [] categories) {
            // The resource id is 0 because `getView` inflates its own row layout.
            super(context, 0, categories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call and `convertView` is not reused.
            View v = View.inflate(getContext(), R.layout.category_item, null);
            ShoppingCategory category = getItem(position);
            ((TextView) v.findViewById(R.id.category)).setText(category.getName());
            // the arrow only shows for categories that have subcategories
            int visibility = category.getChild() != null ? View.VISIBLE : View.INVISIBLE;
            v.findViewById(R.id.arrow_image).setVisibility(visibility);

            return v;
        }
    }

    @Override
    public boolean onBackPressed() {

        // When there is no parent path, or the host returns null for it, the list stays as it is;
        // true is returned either way, so the back press is always consumed.
        ShoppingCategoriesList scl = null;
        if (parentPath != null) {
            scl = host.readCategories(parentPath);
        }
        if (scl != null) {
            showCategories(scl);
        }

        return true;
    }

    @Override
    protected View createHeader() {
        View header = View.inflate(host, R.layout.categories_list_header, null);
        title = (TextView) header.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        logo = header.findViewById(R.id.logo);
        return header;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShoppingCategory category = (ShoppingCategory) categoriesList.getAdapter().getItem(position);
        // Both paths of the current level travel with the category so the items screen can later
        // climb back to it.
        host.showItems(category, parentPath, currentPath);
    }

}
