/*
 * Shows one auction item on a scrolling details screen. onCreateView looks up the views and fills
 * two maps, params (the info table's name and value views, keyed by row id) and btns (the action
 * buttons, keyed by id), and every later show or set call goes through them, so onCreate and
 * onCreateView must run before any result is shown. A download by URL or by id ends in
 * showDetails, which fills the title, photos, table and buttons and remembers the item for a
 * one-second timer that redraws the time left while the fragment is visible. Button taps open HTML
 * text or a URL in the embedded WebView, some only after login. The WebView's client turns links
 * back to this item into a fresh download and list links into closing the details; back closes the
 * WebView first.
 */
package de.calvivio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.calvivio.R;
import de.calvivio.http.AucDetailsHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.AuctionItemDetails;
import de.calvivio.model.Seller;
import de.calvivio.utils.DateUtils;
import de.calvivio.utils.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for every registered action button and as the back callback, so the
 * host can let an open WebView page close before it handles back itself.
 */
public class DetailsFragment extends AuthenticationFragment implements View.OnClickListener,
        IBackCallback {

    /**
     * Holds every photo except the first, and is shown only when an item has two or more photos.
     */
    private ListView secondaryPhotos;

    /**
     * Looked up and hidden at view creation; nothing in this class makes it visible again.
     */
    protected LinearLayout feesTable;

    /**
     * Row id to its name and value views, filled by initTable; every setParamValue overload needs
     * its id to be registered here.
     */
    private Map<Integer, TableParam> params;

    /**
     * Button id to button view; each button's tag carries the URL, HTML text or nick that onClick
     * reads.
     */
    private Map<Integer, View> btns;

    private TextView title;

    private TextView categoryName;

    private WebView htmlViewer;

    /**
     * Last item passed to showDetails; stays null until the first result arrives, which is why the
     * timer checks it.
     */
    private AuctionItemDetails shownDetails;

    /**
     * Label over the main photo, visible until the primary image has loaded.
     */
    private View photoLabel;

    private TextView basePrice;

    private ImageView mainPhoto;

    /**
     * Exists only while the fragment is not hidden; once it is null, refreshTimer posts nothing
     * and the tick chain ends.
     */
    private Handler handler;

    /**
     * Scrolled back to the top for each new item.
     */
    private ScrollView detailsView;

    private LinearLayout basePriceLayout;

    /**
     * The page that waits for a login; the html viewer's tag keeps the item's id.
     */
    private String authUrl;

    /**
     * The maps are created here because the init methods called from onCreateView put entries into
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new HashMap<Integer, TableParam>();
        btns = new HashMap<Integer, View>();
    }

    /**
     * Registers the table rows and buttons and sets up the photos and WebView; the title starts
     * empty and the WebView starts gone until showDetails runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details, container, false);

        categoryName = (TextView) rootView.findViewById(R.id.category_name);
        detailsView = (ScrollView) rootView.findViewById(R.id.details_layout);
        basePrice = (TextView) rootView.findViewById(R.id.base_price_value);
        basePriceLayout = (LinearLayout) rootView.findViewById(R.id.baseLayout);

        initTitle(rootView);
        initPhotos(rootView);
        initTable(rootView);
        initFees(rootView);
        initButtons(rootView);
        initHtmlViewer(rootView);

        return rootView;
    }

    /**
     * On hide, any open page is closed and the pending tick is removed together with the handler.
     * On show, a new handler starts a fresh one-second tick chain.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideHtml();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } else {
            Log.d("egun", "onHiddenChanged");
            handler = new Handler();
            refreshTimer();
        }
    }

    /**
     * Removes the pending tick so no redraw runs after destruction; the handler itself is left in
     * place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches details from a full URL; the result goes to the one-argument showDetails, so no
     * category is passed and the category line is hidden.
     */
    public void downloadDetails(String resultUrl) {
        AucDetailsHandler handler = new AucDetailsHandler(host) {
            @Override
            public void onSuccess(AuctionDetailsResponse details) {
                showDetails(details);
            }
        };
        RequestUtils.getInstance().getDetailsByUrl(host, resultUrl, handler);
    }

    private void initTitle(View rootView) {
        title = (TextView) rootView.findViewById(R.id.title);
        title.setText("");
    }

    /**
     * Uses the same user agent as the app's own requests and enables JavaScript and zoom;
     * WebViewListener decides how each link is handled.
     */
    private void initHtmlViewer(View rootView) {
        htmlViewer = (WebView) rootView.findViewById(R.id.html_viewer);
        htmlViewer.getSettings().setUserAgentString(RequestUtils.getInstance().createUserAgent());
        htmlViewer.getSettings().setJavaScriptEnabled(true);
        htmlViewer.getSettings().setBuiltInZoomControls(true);
        htmlViewer.setWebViewClient(new WebViewListener());
        htmlViewer.setVisibility(View.GONE);
    }

    /**
     * Passes a null category, which hides the category line.
     */
    public void showDetails(AuctionDetailsResponse response) {
        showDetails(response, null);
    }

    /**
     * Needs a response with an item and a seller: showSeller and showBtns read the seller
     * directly. The item is stored before the WebView tag is set and any page left from the
     * previous item is closed.
     */
    public void showDetails(AuctionDetailsResponse response, String category) {
        detailsView.scrollTo(0, 0);
        Log.d("egun", "response: " + response);

        showCategory(category);

        AuctionItemDetails details = response.getAucItem();
        basePrice.setText(details.getBaseprice());

        showTitle(details);
        showPhotos(details);
        showPrices(details);
        showDates(details);
        showItemsLeft(details);
        showBuyInfo(details);
        showSeller(response);
        showEWB(details);
        showAddress(response);
        showBtns(response);

        shownDetails = details;
        Log.d("egun", "shownDetails: " + shownDetails);

        // WebViewListener compares link URLs against this id to recognise links back to the same
        // item.
        htmlViewer.setTag(details.getId());
        hideHtml();
    }

    /**
     * Each run posts itself again after 1000 ms, so the chain lasts until its pending post is
     * removed or the handler is set to null.
     */
    private void refreshTimer() {
        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The item shown now, which a download may have set after the timer started;
                    // the preview has none and keeps its own dates.
                    if (shownDetails != null)
                        showDates(shownDetails);
                    refreshTimer();
                }
            }, 1000);
    }

    /**
     * An empty string is treated like null and hides the line.
     */
    private void showCategory(String category) {
        if (category != null && category.length() > 0) {
            categoryName.setText(category);
            categoryName.setVisibility(View.VISIBLE);
        } else {
            categoryName.setVisibility(View.GONE);
        }
    }

    protected void showTitle(AuctionItemDetails details) {
        title.setText(details.getTitle());
    }

    /**
     * Passes the item's photo names on to the array overload, which turns them into image URLs.
     */
    protected void showPhotos(AuctionItemDetails details) {
        showPhotos(details.getPhotoUrls());
    }

    /**
     * Prefixes each relative path with SERVER_ROOT, so a path p becomes SERVER_ROOT followed by p.
     */
    protected void showUploadedPhotos(List<String> photos) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            urls.add(RequestUtils.SERVER_ROOT + photos.get(i));
        }
        showPhotos(urls);
    }

    /**
     * A null array is handled as empty, so the list overload gets an empty list rather than null.
     */
    protected void showPhotos(String[] photos) {
        RequestUtils requestUtils = RequestUtils.getInstance();
        List<String> photoUrls = new ArrayList<String>();
        for (String photo : photos == null ? new String[0] : photos) {
            photoUrls.add(requestUtils.createDetailsImageUrl(photo));
        }
        showPhotos(photoUrls);
    }

    /**
     * Resets the main photo to the default image and shows the label first, so a previous item's
     * photo does not stay up. A null list leaves no click listener. The main photo opens the
     * viewer at index 0 and list row p at index p + 1; for three URLs, the main photo shows url 0,
     * the list shows urls 1 and 2, and tapping list row 1 opens url 2.
     */
    protected void showPhotos(List<String> photoUrls) {
        OnPhotoClickListener listener = null;
        if (photoUrls != null)
            listener = new OnPhotoClickListener(photoUrls);

        mainPhoto.setImageResource(R.drawable.default_image);
        mainPhoto.setOnClickListener(listener);
        photoLabel.setVisibility(View.VISIBLE);
        secondaryPhotos.setVisibility(View.GONE);

        if (photoUrls != null && !photoUrls.isEmpty()) {
            String primaryUrl = photoUrls.get(0);

            // When the primary image arrives, the label is hidden and the bitmap replaces the
            // default image.
            ImageLoader.getInstance().loadImage(primaryUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    photoLabel.setVisibility(View.GONE);
                    mainPhoto.setImageBitmap(loadedImage);
                }
            });

            if (photoUrls.size() > 1) {
                List<String> secondaryUrls = photoUrls.subList(1, photoUrls.size());
                secondaryPhotos.setAdapter(new SecImageAdapter(secondaryUrls));
                secondaryPhotos.setVisibility(View.VISIBLE);
                secondaryPhotos.setOnItemClickListener(listener);
            }
        }
    }

    /**
     * The label switches to the current-price wording once there is at least one bid, and the bid
     * count is added only above one, so three bids show the price plus the count text while one
     * bid shows the price alone. The price row is visible only for auction-type items. A missing
     * buy-now price counts as 0 and hides that row, and shipping is hidden when it is null or not
     * above zero.
     */
    protected void showPrices(AuctionItemDetails details) {
        Context context = getActivity();

        int bidCount = details.getNumbids();
        boolean hasBids = bidCount > 0;
        String labelText = hasBids ? context.getString(R.string.actual_min_price_label)
                : context.getString(R.string.min_price_label);

        // The price format resource is rendered with Html.fromHtml, so it may contain markup.
        String minPriceText = context.getString(R.string.details_price_format, details.getPrice()) +
                (bidCount > 1 ? " " + context.getString(R.string.gebotes_number_format, bidCount) : "");
        int priceVisibility = details.getAuction_type() == RequestUtils.AUC_TYPE_AUCTION ? View.VISIBLE : View.GONE;
        setParamValue(R.id.min_price, labelText, Html.fromHtml(minPriceText), priceVisibility);

        Float buyNowVal = details.getBuynow();

        float buyNow = buyNowVal == null ? 0f : buyNowVal;
        setParamValue(R.id.immediate_buy_price, null, Html.fromHtml(context.getString(R.string.details_price_format, buyNow)),
                buyNow > 0f ? View.VISIBLE : View.GONE);

        Float shippingCosts = details.getShippingCosts();
        setParamValue(R.id.delivery_cost, context.getString(R.string.price_format, shippingCosts),
                shippingCosts != null && shippingCosts > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Also runs once a second from the timer. Both steps are inside the try block: if reading or
     * formatting the end date throws, the end-date row keeps its old text and the time left stays
     * null, which shows the expired text; a null from getTimeLeft has the same result.
     */
    protected void showDates(AuctionItemDetails details) {
        Context context = getActivity();

        String timeLeft = null;
        try {
            timeLeft = DateUtils.getTimeLeft(details.getEnds());
            SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.auction_ends_date_format));
            String auctionEndDateText = format.format(details.getEnds());
            setParamValue(R.id.auction_end_date, auctionEndDateText);
        } catch (Exception e) {
        }
        setParamValue(R.id.min_bid_fees, timeLeft == null ?
                context.getString(R.string.expired_text) :
                timeLeft);
    }

    /**
     * A missing quantity becomes -1, and the row shows only above one, so one remaining or an
     * unknown quantity hides it, while 5 shows "5".
     */
    protected void showItemsLeft(AuctionItemDetails details) {
        Integer itemsLeft = details.getQuantity() == null ? -1 : details.getQuantity();
        setParamValue(R.id.left_items_number, String.valueOf(itemsLeft),
                itemsLeft > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * These four rows are always visible.
     */
    protected void showBuyInfo(AuctionItemDetails details) {
        setParamValue(R.id.inter_delivery, details.getFormattedDelivery(getActivity()));
        setParamValue(R.id.item_state, details.getState(getActivity()));
        setParamValue(R.id.auc_item_id, details.getId());
        setParamValue(R.id.payment_type, details.getPaymentType());
    }

    /**
     * Builds two lines: the nick with its rating sum in parentheses, then the certified and
     * commercial labels for whichever flags are set.
     */
    private void showSeller(AuctionDetailsResponse response) {
        Context context = getActivity();
        Seller seller = response.getSeller();
        setParamValue(R.id.seller_title, String.format("%s (%s)\n%s %s", seller.getNick(), seller.getRate_sum(),
                seller.isCertified() ? context.getString(R.string.certified) : "\r",
                seller.isCommercial() ? context.getString(R.string.commercial) : ""));
    }

    /**
     * Hides both the name and the value of the seller row.
     */
    protected void hideSeller() {
        setParamValue(R.id.seller_title, null, View.GONE);
    }

    /**
     * With both flags set, the two texts are joined with a space; with neither, the row is hidden.
     * The value text is always red.
     */
    protected void showEWB(AuctionItemDetails details) {
        Context context = getActivity();
        int visibility = View.GONE;
        String text = "";
        if (details.hasEwb()) {
            text += context.getString(R.string.ewb_text) + " ";
            visibility = View.VISIBLE;
        }
        if (details.hasMes()) {
            text += context.getString(R.string.mes_text);
            visibility = View.VISIBLE;
        }
        setParamValue(R.id.ewb, text, visibility);
        params.get(R.id.ewb).value.setTextColor(Color.RED);
    }

    private void showAddress(AuctionDetailsResponse response) {
        Seller seller = response.getSeller();
        showAddress(response.getAucItem(), seller);
    }

    /**
     * The address row is shown only when both the seller and its address exist, as the company on
     * one line and then address, city and country joined by commas. The location row is always
     * shown; passing zip and location through Html.fromHtml and toString turns any markup or
     * entities into plain text.
     */
    protected void showAddress(AuctionItemDetails details, Seller seller) {
        String addressText = null;
        int addrVisibility = View.GONE;
        if (seller != null && seller.getAddress() != null) {
            addressText = String.format("%s\n%s, %s, %s", seller.getCompany(), seller.getAddress(),
                    seller.getCity(), seller.getCountry());
            addrVisibility = View.VISIBLE;
        }
        setParamValue(R.id.address, addressText, addrVisibility);

        setParamValue(R.id.artikel_standort, Html.fromHtml(details.getLocation_zip() + " " + details.getLocation()).toString());

    }

    /**
     * Bidding is offered only for auction-type items that are still open, and buy-now only for
     * open items with a positive buy-now price. The buy and haggle labels are rendered from HTML
     * resources on every call. Watch, ask, report, offers and rating are always visible.
     */
    protected void showBtns(AuctionDetailsResponse response) {
        AuctionItemDetails details = response.getAucItem();
        Seller seller = response.getSeller();
        RequestUtils requestUtils = RequestUtils.getInstance();
        String url;

        boolean itemActive = details.getAuction_type() == RequestUtils.AUC_TYPE_AUCTION && details.isItemOpen();
        showBtn(R.id.make_bid, requestUtils.createMakeBidPageUrl(details.getId()),
                itemActive ? View.VISIBLE : View.GONE);

        url = requestUtils.createBuyPageUrl(details.getId());
        String text = host.getString(R.string.intermediate_sale_btn_label);
        ((Button) btns.get(R.id.immediate_buy)).setText(Html.fromHtml(text));
        showBtn(R.id.immediate_buy, url, (details.getBuynow() != null && details.getBuynow() > 0f && details.isItemOpen()) ?
                View.VISIBLE : View.GONE);

        url = requestUtils.createHaggleUrl(details.getId());
        text = host.getString(R.string.haggle_btn_label);
        ((Button) btns.get(R.id.haggle)).setText(Html.fromHtml(text));
        showBtn(R.id.haggle, url, details.hasHaggle() && details.isItemOpen() ? View.VISIBLE : View.GONE);

        showBtn(R.id.watch, requestUtils.createWatchPageUrl(details.getId()));

        showBtn(R.id.seller_about, requestUtils.createSellerInfoPageUrl(seller.getSellerAboutUrl()),
                seller.getSellerAboutUrl() != null ? View.VISIBLE : View.GONE);

        showBtn(R.id.ask_seller, requestUtils.createContactSellerPageUrl(details.getId()));

        showBtn(R.id.reporting_on_seller, RequestUtils.getInstance().createReportOnSellerPageUrl(details.getId()));

        // This tag is the nick, not a URL; onClick passes it to host.showSellerItems.
        showBtn(R.id.seller_offers, seller.getNick());
        showBtn(R.id.seller_rate, RequestUtils.getInstance().createSellerFeedbacksUrl(seller.getNick()));

        String gunInfo = seller.getGunInfo();
        showBtn(R.id.my_gun_info, gunInfo, gunInfo != null && gunInfo.length() > 0 ? View.VISIBLE : View.GONE);

        String description = details.getDescription();
        // This tag holds the description's HTML text, which onClick shows directly.
        showBtn(R.id.show_description, description);

        String extCosts = details.getShipcostsExtended();
        showBtn(R.id.shipping_costs_extended, extCosts, extCosts != null && extCosts.length() > 0 ? View.VISIBLE :
                View.GONE);
    }

    /**
     * Makes the button visible with the given tag.
     */
    protected void showBtn(int btnNo, String data) {
        showBtn(btnNo, data, View.VISIBLE);
    }

    /**
     * Sets the tag that onClick reads later; the id must have been registered by initBtn.
     */
    protected void showBtn(int btnNo, String data, int visibility) {
        View btn = btns.get(btnNo);
        btn.setVisibility(visibility);
        btn.setTag(data);
    }

    /**
     * Only the visibility changes; the tag is kept.
     */
    private void hideBtn(int btnNo) {
        View btn = btns.get(btnNo);
        btn.setVisibility(View.GONE);
    }

    /**
     * Shows an HTML string as a page, not a URL, and makes the viewer visible at once.
     */
    private void showHtml(String htmlText) {
        htmlViewer.loadData(htmlText, "text/html; charset=utf-8", "UTF-8");
        htmlViewer.setVisibility(View.VISIBLE);
    }

    private void loadHtml(String url) {
        loadHtml(url, false);
    }

    /**
     * With authorize set, the URL goes through the login check in authorize instead of loading
     * directly.
     */
    private void loadHtml(String url, boolean authorize) {
        if (!authorize) {
            htmlViewer.loadUrl(url);
            htmlViewer.setVisibility(View.VISIBLE);
        } else {
            authorize(url);
        }
    }

    /**
     * If no login is required the URL loads at once. Otherwise the URL is stored and login is
     * requested; onAuthFinish then sends it back through this method, which checks again.
     */
    private void authorize(String url) {
        if (!PrefUtils.isAuthenticationRequired(host)) {
            htmlViewer.loadUrl(url);
            htmlViewer.setVisibility(View.VISIBLE);
        } else {
            authUrl = url;
            requireAuthorization();
        }
    }
    
    /**
     * htmlViewer is null until onCreateView has run. Clearing the history makes the next page
     * start without entries from earlier pages.
     */
    private void hideHtml() {
        if (htmlViewer != null) {
            htmlViewer.setVisibility(View.GONE);
            htmlViewer.clearHistory();
        }
    }

    /**
     * The main photo is the arrow_image view inside photo_layout. The touch listener asks the
     * parent not to intercept touches, so the nested list can scroll inside the ScrollView;
     * returning false lets the list still handle the event.
     */
    private void initPhotos(View rootView) {
        View photoLayout = rootView.findViewById(R.id.photo_layout);
        mainPhoto = (ImageView) photoLayout.findViewById(R.id.arrow_image);
        mainPhoto.setImageResource(R.drawable.default_image);
        photoLabel = photoLayout.findViewById(R.id.label);
        photoLabel.setVisibility(View.VISIBLE);

        secondaryPhotos = (ListView) rootView.findViewById(R.id.secondary_photo_list);
        secondaryPhotos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Each row layout has its own name and value children. The name is set once here, and
     * showPrices may replace it later.
     */
    private void initTableParam(View rootView, int paramId, String name) {
        View param = rootView.findViewById(paramId);
        TextView nameView = (TextView) param.findViewById(R.id.name);
        nameView.setText(name);

        TextView valueView = (TextView) param.findViewById(R.id.value);
        params.put(paramId, new TableParam(nameView, valueView));
    }

    /**
     * Shows both the row's name and its value.
     */
    protected void setParamValue(int paramId, String value) {
        setParamValue(paramId, value, View.VISIBLE);
    }

    private void setParamValue(int paramId, String value, int layoutVisibility) {
        setParamValue(paramId, null, value, layoutVisibility);
    }

    /**
     * Spanned overload that keeps formatting from Html.fromHtml. A null name keeps the current
     * label, and name and value share one visibility, so the whole row hides together.
     */
    private void setParamValue(int paramId, String name, Spanned value, int layoutVisibility) {
        TableParam param = params.get(paramId);
        param.value.setText(value);
        if (name != null)
            param.name.setText(name);

        param.value.setVisibility(layoutVisibility);
        param.name.setVisibility(layoutVisibility);
    }

    /**
     * Plain-text overload with the same rules as the Spanned one: a null name keeps the label, and
     * both views share the visibility.
     */
    private void setParamValue(int paramId, String name, String value, int layoutVisibility) {
        TableParam param = params.get(paramId);
        param.value.setText(value);
        if (name != null)
            param.name.setText(name);

        param.value.setVisibility(layoutVisibility);
        param.name.setVisibility(layoutVisibility);
    }

    /**
     * Registers every row the show methods write to; the time-left value gets a fixed color once
     * here.
     */
    private void initTable(View rootView) {
        Context context = getActivity();
        initTableParam(rootView, R.id.min_bid_fees, context.getString(R.string.time_left_label));
        params.get(R.id.min_bid_fees).value.setTextColor(0xff00a550);

        initTableParam(rootView, R.id.auction_end_date, context.getString(R.string.auction_end_date_label));

        initTableParam(rootView, R.id.min_price, context.getString(R.string.min_price_label));

        initTableParam(rootView, R.id.immediate_buy_price, context.getString(R.string.immediate_buy_price));

        initTableParam(rootView, R.id.left_items_number, context.getString(R.string.left_items_number_label));

        initTableParam(rootView, R.id.delivery_cost, context.getString(R.string.shipping_cost));

        initTableParam(rootView, R.id.inter_delivery, context.getString(R.string.inter_shpping_label));

        initTableParam(rootView, R.id.item_state, context.getString(R.string.item_state_label));

        initTableParam(rootView, R.id.auc_item_id, context.getString(R.string.item_id_label));

        initTableParam(rootView, R.id.payment_type, context.getString(R.string.payment_label));

        initTableParam(rootView, R.id.seller_title, context.getString(R.string.seller_label));

        initTableParam(rootView, R.id.artikel_standort, context.getString(R.string.artikel_standort));

        initTableParam(rootView, R.id.ewb, context.getString(R.string.needs_text));

        initTableParam(rootView, R.id.address, context.getString(R.string.address_text));
    }

    private void initFees(View rootView) {
        feesTable = (LinearLayout) rootView.findViewById(R.id.fees_table);

        feesTable.setVisibility(View.GONE);
    }

    /**
     * Uses the same ids as hideBtns and the onClick switch; a new button needs an entry in all
     * three.
     */
    private void initButtons(View rootView) {
        initBtn(rootView, R.id.show_description);
        initBtn(rootView, R.id.immediate_buy);
        initBtn(rootView, R.id.haggle);
        initBtn(rootView, R.id.make_bid);
        initBtn(rootView, R.id.seller_rate);
        initBtn(rootView, R.id.my_gun_info);
        initBtn(rootView, R.id.watch);
        initBtn(rootView, R.id.seller_about);
        initBtn(rootView, R.id.ask_seller);
        initBtn(rootView, R.id.reporting_on_seller);
        initBtn(rootView, R.id.seller_offers);
        initBtn(rootView, R.id.shipping_costs_extended);
    }

    /**
     * Every button uses this fragment as its click listener and is stored under its id for showBtn
     * and hideBtn.
     */
    private void initBtn(View rootView, int btnId) {
        View btn = rootView.findViewById(btnId);
        btn.setOnClickListener(this);
        btns.put(btnId, btn);
    }

    /**
     * Hides every registered button and keeps their tags.
     */
    protected void hideBtns() {
        hideBtn(R.id.show_description);
        hideBtn(R.id.immediate_buy);
        hideBtn(R.id.haggle);
        hideBtn(R.id.make_bid);
        hideBtn(R.id.seller_rate);
        hideBtn(R.id.my_gun_info);
        hideBtn(R.id.watch);
        hideBtn(R.id.seller_about);
        hideBtn(R.id.ask_seller);
        hideBtn(R.id.reporting_on_seller);
        hideBtn(R.id.seller_offers);
        hideBtn(R.id.shipping_costs_extended);
    }

    /**
     * Fetches by item id; used when a WebView link points back to the shown item, so the screen
     * reloads with fresh data.
     */
    private void loadDetails(String aucId) {
        AucDetailsHandler handler = new AucDetailsHandler(host) {
            @Override
            public void onSuccess(AuctionDetailsResponse details) {
                showDetails(details);
            }
        };
        RequestUtils.getInstance().getDetailsById(host, aucId, handler);
    }

    /**
     * Returns false when back was used to close an open page, and true to let the host handle it.
     */
    @Override
    public boolean onBackPressed() {
        if (htmlViewer.getVisibility() == View.VISIBLE) {
            hideHtml();
            return false;
        } else
            return true;
    }

    @Override
    public void onClick(View v) {
        // The viewer is blanked first, so the previous page is not seen while the next one loads.
        // The cases then split into HTML text, plain URLs, URLs that need login, and the seller's
        // nick; any other id only blanks the viewer.
        htmlViewer.loadUrl("about:blank");
        switch (v.getId()) {
            case R.id.show_description:
            case R.id.my_gun_info:
            case R.id.shipping_costs_extended:
                showHtml((String) v.getTag());
                break;
            case R.id.immediate_buy:
            case R.id.make_bid:
            case R.id.watch:
            case R.id.seller_about:
            case R.id.seller_rate:
                loadHtml((String) v.getTag());
                break;
            case R.id.ask_seller:
            case R.id.haggle:
            case R.id.reporting_on_seller:
                loadHtml((String) v.getTag(), true);
                break;
            case R.id.seller_offers:
                String nick = (String) v.getTag();
                host.showSellerItems(nick);
                break;
        }
    }

    /**
     * Sends the stored URL through the login path again once authentication has finished.
     */
    @Override
    protected void onAuthFinish() {
        loadHtml(authUrl, true);
    }

    /**
     * Inflated without a parent view.
     */
    @Override
    protected View createHeader() {
        return View.inflate(getActivity(), R.layout.ab_image_center, null);
    }

    /**
     * The name and value views of one table row.
     */
    private class TableParam {
        TextView value;
        TextView name;

        TableParam(TextView name, TextView value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Always returns true, so the WebView never follows a link by itself. A link starting with the
     * shown item's details URL triggers a fresh download, a link containing ITEMS_LIST closes the
     * details, and any other link is loaded explicitly into the same view.
     */
    private class WebViewListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String aucItemId = (String) view.getTag();
            boolean loadRequired = true;
            String toCompare = aucItemId != null ?
                    RequestUtils.getInstance().createAucItemDetails(aucItemId) : "";
            if (url.startsWith(toCompare)) {
                loadDetails(aucItemId);
                loadRequired = false;
            } else if (url.contains(RequestUtils.ITEMS_LIST)) {
                host.hideDetails();
                loadRequired = false;
            }

            if (loadRequired) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Copies the URL list into an array once. The main photo opens the viewer at 0, and list rows
     * add one to their position because the list starts at the second photo.
     */
    private class OnPhotoClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {

        String[] photoUrls;

        OnPhotoClickListener(List<String> photoUrls) {
            this.photoUrls = new String[photoUrls.size()];
            this.photoUrls = photoUrls.toArray(this.photoUrls);
        }

        @Override
        public void onClick(View v) {
            host.showPhotos(photoUrls, 0);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            host.showPhotos(photoUrls, position + 1);
        }
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    private class SecImageAdapter extends ArrayAdapter<String> {

        public SecImageAdapter(List<String> strings) {
            super(getActivity(), 0, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView();
            }
            final ImageView photo = (ImageView) convertView.findViewById(R.id.arrow_image);
            String photoUrl = getItem(position);
            // A recycled row takes only the photo of its latest position.
            photo.setTag(photoUrl);

            // The size is read before loading starts, from the drawable now in the row: the
            // default image for a new row or an earlier photo for a recycled one. Every thumbnail
            // is then scaled to that size.
            final int oldHeight = photo.getDrawable().getIntrinsicHeight();
            final int oldWidth = photo.getDrawable().getIntrinsicWidth();

            ImageLoader.getInstance().loadImage(photoUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    photo.setImageResource(R.drawable.default_image);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    // Drops a result whose URL is no longer the row's tag.
                    if (!imageUri.equals(photo.getTag()))
                        return;
                    loadedImage = Bitmap.createScaledBitmap(loadedImage, oldWidth, oldHeight, true);
                    photo.setImageBitmap(loadedImage);
                }
            });
            return convertView;
        }

        /**
         * Reuses the photo layout with its label hidden, since thumbnails need no label.
         */
        View createView() {
            View view = View.inflate(getContext(), R.layout.photo_layout, null);
            view.findViewById(R.id.label).setVisibility(View.GONE);
            return view;
        }
    }
}
