/*
 * Lists search results for a URL received from the main page, remembering the last URL downloaded
 * so that reload fetches the same list again.
 */
package de.calvivio.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import de.calvivio.R;

public class MainPageSearchFragment extends ReloadItemsFragment {

    private String reloadUrl;

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_auc_items, null);
    }

    @Override
    protected View createHeader() {
        View root = super.createHeader();
        title.setText(R.string.ab_title_mein_egun);
        return root;
    }

    @Override
    protected void downloadAucItems(String url) {
        // The URL is stored before downloading so reload repeats the latest search. This means
        // reload needs at least one download to have happened first.
        reloadUrl = url;
        super.downloadAucItems(url);
    }

    @Override
    protected void reload() {
        Log.d("egun", "downloadAucItems(reloadUrl);");
        downloadAucItems(reloadUrl);
    }

}
