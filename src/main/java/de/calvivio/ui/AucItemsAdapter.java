/*
 * Turns AuctionItem entries into list rows for search results. Items marked as waiting all get the
 * same prepared waiting view. Other items get a search_item row whose child views are cached in a
 * ViewHolder and reused on scroll. Each bind starts an asynchronous photo load through the image
 * loader. A LoadingListener switches the row between its loading indicator and the photo, and
 * falls back to a default image on failure. Every bind sets each visible field, including empty or
 * hidden states, so a recycled row keeps nothing from its previous item.
 */
package de.calvivio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionItem;
import de.calvivio.utils.DateUtils;

import java.util.List;

public class AucItemsAdapter extends ArrayAdapter<AuctionItem> {

    /**
     * Marker value that turns on the grey highlight; see isItemMarked.
     */
    private static final int MARKED_VALUE = 1;
    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    private Spanned intermediateSaleText;
    private String beendetLabel;
    private View waitingDlg;

    public AucItemsAdapter(Context context, List<AuctionItem> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        intermediateSaleText = Html.fromHtml(context.getString(R.string.intermediate_sale));
        // A single waiting view is created per adapter and returned for every waiting item.
        waitingDlg = View.inflate(context, R.layout.waiting_dlg, null);
        beendetLabel = context.getString(R.string.beendet);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuctionItem item = getItem(position);

        if (item.isWaiting()) {
            return waitingDlg;
        }

        View v;
        ViewHolder holder;
        // Child views are looked up once per inflated row and cached in the row's tag for reuse.
        // The waiting row has no tag and is not reused for an auction row.
        if (convertView == null || convertView.getTag() == null) {
            v = inflater.inflate(R.layout.search_item, null);
            holder = new ViewHolder();
            holder.photo = (ImageView) v.findViewById(R.id.item_photo);
            holder.waiting = v.findViewById(R.id.photo_loading_dlg);
            holder.haggleLabel = v.findViewById(R.id.haggle_label);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.ewb = v.findViewById(R.id.ewb);
            holder.mes = v.findViewById(R.id.mes);
            holder.timeLeft = (TextView) v.findViewById(R.id.min_bid_fees);
            holder.price = (TextView) v.findViewById(R.id.price);
            holder.directPurpose = (TextView) v.findViewById(R.id.direct_purpose);
            holder.rates = (TextView) v.findViewById(R.id.rates_number);
            holder.mainLayout = v.findViewById(R.id.main_layout);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        // The image URL is built from the item id alone. A new listener is created on each bind,
        // so it controls the spinner and photo of the row now showing this item.
        String imageUrl = RequestUtils.getInstance().createAucItemImageUrl(item.getId());
        imageLoader.displayImage(imageUrl, holder.photo, new LoadingListener(holder.waiting, holder.photo));

        holder.title.setText(item.getTitle());

        holder.haggleLabel.setVisibility(item.hasHaggle() ? View.VISIBLE : View.GONE);
        holder.ewb.setVisibility(item.hasEwb() ? View.VISIBLE : View.GONE);
        holder.mes.setVisibility(item.hasMes() ? View.VISIBLE : View.GONE);

        String timeLeft = DateUtils.getTimeLeft(item.getEnds());
        // A null from getTimeLeft is shown as the ended label.
        holder.timeLeft.setText(timeLeft == null ? beendetLabel : timeLeft);
        holder.price.setText(String.format(getContext().getString(R.string.price_format), item.getPrice()));
        // The text appears only when a buy-now price exists and is above zero. Otherwise it is set
        // to an empty string, clearing text left in a recycled row.
        holder.directPurpose.setText(item.getBuynow() != null && item.getBuynow() > 0 ? intermediateSaleText : "");

        // An auction shows the bid count. Any other type shows the remaining quantity.
        String ratesText = item.getAuction_type() == RequestUtils.AUC_TYPE_AUCTION ? String.format("%d Gebote", item.getNumbids())
                : String.format("noch %s St\u00fcck", item.getQuantity());

        holder.rates.setText(ratesText);

        // Marked rows get opaque light grey. Unmarked rows are reset to transparent so a recycled
        // row loses the highlight.
        int background = isItemMarked(item) ? 0xFFC0C0C0 : Color.TRANSPARENT;
        holder.mainLayout.setBackgroundColor(background);

        return v;
    }

    /**
     * A null or empty marker gives false. Otherwise the string is parsed as an integer, so "1"
     * gives true, "2" gives false, and a non-numeric marker throws NumberFormatException.
     */
    private boolean isItemMarked(AuctionItem item) {
        String markerStr = item.getMarker();
        if (markerStr == null) {
            return false;
        }

        return markerStr.length() > 0 && Integer.valueOf(markerStr) == MARKED_VALUE;
    }

    /**
     * Child views of one row, found once per inflated row and stored in its tag.
     */
    private static final class ViewHolder {
        ImageView photo;
        View waiting;
        View haggleLabel;
        TextView title;
        View ewb;
        View mes;
        TextView timeLeft;
        TextView price;
        TextView directPurpose;
        TextView rates;
        View mainLayout;
    }

    /**
     * Switches one row between its loading indicator and its photo as the image loader reports
     * progress.
     */
    private class LoadingListener implements ImageLoadingListener {

        View waiting;
        ImageView photo;

        LoadingListener(View waiting, ImageView photo) {
            this.waiting = waiting;
            this.photo = photo;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // While loading, the indicator is shown and the photo hidden.
            showPhoto(false);
        }

        /**
         * Exactly one of the two views is visible after each call.
         */
        private void showPhoto(boolean show) {
            if (show) {
                waiting.setVisibility(View.GONE);
                photo.setVisibility(View.VISIBLE);
            } else {
                waiting.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            showPhoto(true);
            // On failure, the photo view is shown with the bundled default image instead.
            photo.setImageResource(R.drawable.default_image);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            showPhoto(true);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // On cancel, the photo view is shown again so the row does not stay on the indicator.
            showPhoto(true);
        }
    }
}
