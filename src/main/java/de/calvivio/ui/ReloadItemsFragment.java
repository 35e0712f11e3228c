/*
 * Base class for item lists whose header has a title and a reload button. It builds that header,
 * keeps the title view for subclasses to fill, and sends every reload tap to the subclass's
 * reload.
 */
package de.calvivio.ui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.calvivio.R;

public abstract class ReloadItemsFragment extends AucItemsFragment {

    /**
     * Assigned only in createHeader, so subclasses may set it only after the header has been
     * created.
     */
    protected TextView title;

    protected abstract void reload();

    @Override
    protected View createHeader() {
        View header = View.inflate(getActivity(), R.layout.items_title, null);
        title = (TextView)header.findViewById(R.id.title);
        View reload = header.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("egun","reload clicked");
                reload();
            }
        });
        return header;
    }

}
