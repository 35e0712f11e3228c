/*
 * Runs a form for listing an item for sale. It fills the fields from server defaults, checks the
 * input and gathers it into a SellItem, uploads photos one file at a time, then posts the item and
 * passes the server's answer to the host's preview. When the fragment is shown and no category
 * pick or preview is pending, clearViews resets the fields and a defaults request starts.
 * DefaultValuesHandler then writes the values through setUserInfo and turns fields on or off
 * through setEditable; in copy mode a second request supplies the editable flags. Six photo
 * buttons keep either a local file path or an image URL in their view tags, and the main photo
 * mirrors one of them. The mode, aucType, sellItemId and userId fields hold the editing context
 * until clearData resets them when the fragment is hidden.
 */
package de.calvivio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import de.calvivio.R;
import de.calvivio.http.InternetDownloadHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.http.StringErrHandler;
import de.calvivio.model.AuctionItemDetails;
import de.calvivio.model.DefaultSellValues;
import de.calvivio.model.EditableInfo;
import de.calvivio.model.ErrorMsg;
import de.calvivio.model.SellItem;
import de.calvivio.model.StringMsg;
import de.calvivio.model.UploadImageResult;
import de.calvivio.model.UploadResponse;
import de.calvivio.model.UserSellInfo;
import de.calvivio.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class SellFormFragment extends HeaderFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * onActivityResult matches this request code to recognise the result of the gallery picker
     * started by pickPhoto.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 10;
    /**
     * These resource ids serve only as keys for View.setTag(int, Object), which needs resource ids
     * as keys. PHOTO_PATH_TAG holds a local file path and URL_TAG holds an image URL. A photo view
     * with both tags null counts as empty everywhere in this class.
     */
    private static final int PHOTO_PATH_TAG = R.string.file_photo_tag;
    private static final int URL_TAG = R.string.url_tag;

    /**
     * The codes are the keys of durationMap, so a code is what the duration spinner returns as its
     * selected item and what setDuration sends. -1 marks the "choose please" placeholder, which
     * validateDuration rejects.
     */
    private static final Integer DURATION_CODE_NO_SELECTION = -1;
    private static final Integer DURATION_CODE_THREE_DAYS = 3;
    private static final Integer DURATION_CODE_FIVE_DAYS = 5;
    private static final Integer DURATION_CODE_WEEK = 7;
    private static final Integer DURATION_CODE_TEN_DAYS = 10;
    private static final Integer DURATION_CODE_TWO_WEEKS = 14;
    private static final Integer DURATION_CODE_THREE_WEEKS = 21;
    private static final Integer DURATION_CODE_TWENTY_FIVE_DAYS = 25;
    private static final Integer DURATION_CODE_MONTH = 30;
    private static final String DURATION_LABEL_MONTH = "30 Tage";
    private static final String DURATION_LABEL_TWO_WEEKS = "2 Wochen";
    private static final String DURATION_LABEL_TEN_DAYS = "10 Tage";
    private static final String DURATION_LABEL_WEEK = "7 Tage";
    private static final String DURATION_LABEL_FIVE_DAYS = "5 Tage";
    private static final String DURATION_LABEL_THREE_DAYS = "3 Tage";
    private static final String DURATION_LABEL_THREE_WEEKS = "3 Wochen";
    private static final String DURATION_LABEL_TWENTY_FIVE_DAYS = "25 Tage";

    /**
     * While true, onHiddenChanged neither resets the views nor clears the data. It is set before
     * the category picker opens and after a successful upload leads to the preview, so the form
     * survives being covered. showCategory and clearAll set it back to false.
     */
    private boolean backResult = false;
    /**
     * Set by downloadDefaultValues(Integer, int) so that the next show of the fragment skips the
     * user-info request once. downloadDefaultValues() resets it to false.
     */
    private boolean fromUrl = false;

    private EditText artikelNr;
    private EditText title;
    private EditText buynow;
    private EditText minBid;
    private EditText itemsNum;
    private EditText basePrice;
    private EditText description;
    private EditText addDescription;
    private EditText shippingCost;

    private TextView paymentCaption;

    private Spinner reservePrice;

    private EditText location_zip;
    private EditText location;

    private CheckBox gallery;
    private CheckBox markedText;
    private CheckBox markedFont;
    private CheckBox topCat;
    private View timeLayout;
    private View dateLayout;

    private CheckBox inDescription;
    private CheckBox transfer;
    private CheckBox paymentInAdvance;
    private CheckBox paypal;
    private CheckBox check;
    private CheckBox paymentInCash;
    private CheckBox cashOnDelivery;
    private CheckBox diffSt;

    private CheckBox onMainPage;
    private CheckBox hideCounter;

    private RadioGroup paymentLayout;
    private RadioGroup international;
    private CheckBox disableBasePrice;
    private RadioGroup haggle;
    private RadioGroup delay;

    private Spinner itemStates;
    private Spinner dateDelay;
    private Spinner hours;
    private Spinner minutes;
    private Spinner durationSpn;

    private View minBidLabel;
    private View minBidEuro;
    private View itemsNumLabel;
    private View itemsNumStuck;
    private View addDescrLayout;

    private View photoLayout;
    private View delayLabel;
    private View secCat;
    private View firstCat;

    private ImageView mainPhoto;
    private View mainPhotoLabel;
    private List<ImageView> photoBtns;

    private final Gson gson = GsonUtils.getGson();
    private EditText selectedCat;
    private EditText secSelectedCat;

    private Map<Integer, String> statesMap;// item condition code to label

    /**
     * Maps each shipping radio button's tag string, which is the value sent as delivery, to its
     * button, so setDefaultValues can check the button the server names.
     */
    private Map<String, RadioButton> versandMap;

    /**
     * Keys are the lower-cased checkbox labels, plus one extra resource key for transfer, so the
     * payment names the server sends can be matched back to checkboxes.
     */
    private Map<CharSequence, CheckBox> paymentsMap;
    private String sellItemId;
    private String userId;
    /**
     * Built in onActivityCreated. Its insertion order gives both the spinner order and the
     * positions that setDefaultValues looks up.
     */
    private Map<Integer, String> durationMap;

    /**
     * Built once in onActivityCreated and shown when the main photo is tapped while it holds a
     * photo.
     */
    private Dialog editPhoto;
    /**
     * Null until a type is set. showAucType treats null as an auction, and submit sends the type
     * only when it is not null.
     */
    private Integer aucType;
    /**
     * Chooses the kind of server request made by sellItem. It also decides whether
     * setDefaultValues keeps the server's item id. clearData resets it to SELL_ITEM_MODE.
     */
    private int mode = RequestUtils.SELL_ITEM_MODE;
    private LinearLayout minBidLayout;
    private LinearLayout numItemsLayout;
    private View buynowOptional;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so the spinners assigned there already exist when their
        // adapters are attached here.
        super.onActivityCreated(savedInstanceState);

        editPhoto = createEditPhotoDlg();

        // item condition
        statesMap = createStatesMap(host);
        initSpinner(itemStates, statesMap);

        // reserve price
        initReservePrice(reservePrice);

        //duration
        durationMap = createDurationMap(host);
        initDuration(durationSpn, durationMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. Every view field below is looked up once and
        // kept for the life of the view.
        View v = View.inflate(getActivity(), R.layout.fragment_sell_item, null);

        firstCat = v.findViewById(R.id.select_category_first);
        firstCat.setOnClickListener(this);

        secCat = v.findViewById(R.id.select_category_second);
        secCat.setOnClickListener(this);

        selectedCat = (EditText) v.findViewById(R.id.show_first_category);
        secSelectedCat = (EditText) v.findViewById(R.id.show_second_category);

        photoLayout = v.findViewById(R.id.photo_layout);
        photoLayout.setOnClickListener(this);
        mainPhoto = (ImageView) v.findViewById(R.id.arrow_image);
        mainPhotoLabel = v.findViewById(R.id.label);
        // The list order is the display order. Index 0 becomes the main photo after a removal, and
        // getSelectedPhotoBtnPos returns an index into this list.
        photoBtns = new ArrayList<>();
        // photos
        ImageView photoBtn = (ImageView) v.findViewById(R.id.get_image_1);
        photoBtn.setOnClickListener(this);
        photoBtns.add(photoBtn);
        photoBtn = (ImageView) v.findViewById(R.id.get_image_2);
        photoBtn.setOnClickListener(this);
        photoBtns.add(photoBtn);
        photoBtn = (ImageView) v.findViewById(R.id.get_image_3);
        photoBtn.setOnClickListener(this);
        photoBtns.add(photoBtn);
        photoBtn = (ImageView) v.findViewById(R.id.get_image_4);
        photoBtn.setOnClickListener(this);
        photoBtns.add(photoBtn);
        photoBtn = (ImageView) v.findViewById(R.id.get_image_5);
        photoBtn.setOnClickListener(this);
        photoBtns.add(photoBtn);
        photoBtn = (ImageView) v.findViewById(R.id.get_image_6);
        photoBtn.setOnClickListener(this);
        photoBtns.add(photoBtn);

        minBidLayout = (LinearLayout) v.findViewById(R.id.min_bid_layout);
        numItemsLayout = (LinearLayout) v.findViewById(R.id.num_items_layout);
        View submit = v.findViewById(R.id.submit);
        submit.setOnClickListener(this);

        title = (EditText) v.findViewById(R.id.title);
        artikelNr = (EditText) v.findViewById(R.id.artikel_nr);

        durationSpn = (Spinner) v.findViewById(R.id.duration);
        delayLabel = v.findViewById(R.id.delay_label);
        delay = (RadioGroup) v.findViewById(R.id.delay_group);
        delay.setOnCheckedChangeListener(this);
        dateLayout = v.findViewById(R.id.delay_date_layout);
        dateDelay = (Spinner) v.findViewById(R.id.delay_date);
        timeLayout = v.findViewById(R.id.delay_time_layout);
        hours = (Spinner) v.findViewById(R.id.hours);
        minutes = (Spinner) v.findViewById(R.id.minutes);
        diffSt = (CheckBox) v.findViewById(R.id.diff_st);

        // One filter array is shared by buynow, minBid, basePrice and shippingCost.
        // CommaInputListener keeps no state of its own.
        final InputFilter[] filters = new InputFilter[] { new CommaInputListener() };

        buynow = (EditText) v.findViewById(R.id.buynow_price);
        buynow.setFilters(filters);
        buynowOptional = v.findViewById(R.id.optional_buynow);

        itemsNum = (EditText) v.findViewById(R.id.num_items);
        itemsNumLabel = v.findViewById(R.id.num_items_label);
        itemsNumStuck = v.findViewById(R.id.num_items_stuck_label);
        itemStates = (Spinner) v.findViewById(R.id.item_state);

        // Toggling any payment box clears the error that setPayments places on the caption when no
        // payment is chosen.
        CompoundButton.OnCheckedChangeListener paymentListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paymentCaption.setError(null);
            }
        };
        paymentLayout = (RadioGroup) v.findViewById(R.id.payment_group);
        paymentCaption = (TextView) v.findViewById(R.id.payment_caption);

        paymentsMap = new HashMap<>();
        paymentInCash = (CheckBox) v.findViewById(R.id.payment_in_cash);
        paymentInCash.setOnCheckedChangeListener(paymentListener);
        // The key is the lower-cased label, because setDefaultValues lower-cases the server's
        // payment names before it looks them up.
        paymentsMap.put(paymentInCash.getText().toString().toLowerCase(), paymentInCash);

        cashOnDelivery = (CheckBox) v.findViewById(R.id.cash_on_delivery);
        cashOnDelivery.setOnCheckedChangeListener(paymentListener);
        paymentsMap.put(cashOnDelivery.getText().toString().toLowerCase(), cashOnDelivery);

        paypal = (CheckBox) v.findViewById(R.id.paypal);
        paypal.setOnCheckedChangeListener(paymentListener);
        paymentsMap.put(paypal.getText().toString().toLowerCase(), paypal);

        check = (CheckBox) v.findViewById(R.id.check);
        check.setOnCheckedChangeListener(paymentListener);
        paymentsMap.put(check.getText().toString().toLowerCase(), check);

        inDescription = (CheckBox) v.findViewById(R.id.in_descriprion_state);
        inDescription.setOnCheckedChangeListener(paymentListener);
        paymentsMap.put(inDescription.getText().toString().toLowerCase(), inDescription);

        paymentInAdvance = (CheckBox) v.findViewById(R.id.payment_in_advance);
        paymentInAdvance.setOnCheckedChangeListener(paymentListener);
        paymentsMap.put(paymentInAdvance.getText().toString().toLowerCase(), paymentInAdvance);

        transfer = (CheckBox) v.findViewById(R.id.transfer);
        transfer.setOnCheckedChangeListener(paymentListener);
        paymentsMap.put(transfer.getText().toString().toLowerCase(), transfer);
        // A second key taken from resources points at the same transfer box, so either server name
        // checks it.
        paymentsMap.put(host.getString(R.string.transfer_key), transfer);

        markedFont = (CheckBox) v.findViewById(R.id.marked_font);
        markedText = (CheckBox) v.findViewById(R.id.marked_text);
        topCat = (CheckBox) v.findViewById(R.id.top_cat);
        gallery = (CheckBox) v.findViewById(R.id.gallery);
        onMainPage = (CheckBox) v.findViewById(R.id.on_main_page);

        international = (RadioGroup) v.findViewById(R.id.international_delivery);
        // New forms default to shipping anywhere. setDefaultValues can later check a different
        // button.
        international.check(R.id.anywere);

        versandMap = new HashMap<>();
        // The tag string of each button is the value sent to the server as both delivery and
        // international.
        RadioButton versandBtn = (RadioButton) international.findViewById(R.id.anywere);
        versandMap.put((String) versandBtn.getTag(), versandBtn);
        versandBtn = (RadioButton) international.findViewById(R.id.eu_only);
        versandMap.put((String) versandBtn.getTag(), versandBtn);
        versandBtn = (RadioButton) international.findViewById(R.id.deutsche_only);
        versandMap.put((String) versandBtn.getTag(), versandBtn);
        versandBtn = (RadioButton) international.findViewById(R.id.personal_collection_only);
        versandMap.put((String) versandBtn.getTag(), versandBtn);

        minBid = (EditText) v.findViewById(R.id.min_bid);
        minBid.setFilters(filters);
        minBidLabel = v.findViewById(R.id.min_bid_label);
        minBidEuro = v.findViewById(R.id.min_bid_euro);
        basePrice = (EditText) v.findViewById(R.id.base_price);
        basePrice.setFilters(filters);

        disableBasePrice = (CheckBox) v.findViewById(R.id.disable_base_price);
        // Ticking the box empties and disables the base price. isInputValid lets disabled fields
        // pass, and validatePrices skips the field while the box is ticked.
        disableBasePrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                basePrice.setError(null);
                basePrice.setEnabled(!isChecked);
                basePrice.setText("");
            }
        });

        haggle = (RadioGroup) v.findViewById(R.id.haggle);

        description = (EditText) v.findViewById(R.id.description);
        addDescrLayout = v.findViewById(R.id.add_description_layout);
        addDescription = (EditText) addDescrLayout.findViewById(R.id.add_description);
        shippingCost = (EditText) v.findViewById(R.id.shipping_cost);
        shippingCost.setFilters(filters);

        // Only the selected position of this spinner is sent, as the reserve price, never its
        // label.
        reservePrice = (Spinner) v.findViewById(R.id.songstitudes);

        location = (EditText) v.findViewById(R.id.location);
        location_zip = (EditText) v.findViewById(R.id.location_zip);
        hideCounter = (CheckBox) v.findViewById(R.id.hide_counter);

        return v;
    }

    @Override
    protected View createHeader() {
        return View.inflate(getActivity(), R.layout.ab_image_center, null);
    }

    /**
     * Stores the type and updates the visibility at once. setDefaultValues calls this with the
     * server's type.
     */
    public void showAucType(int aucType) {
        this.aucType = aucType;
        showAucType();
    }

    /**
     * A null type defaults to an auction. An auction shows the minimum bid, buy-now the quantity.
     * Other values leave visibility as it is.
     */
    private void showAucType() {
        if(aucType == null) {
            aucType = RequestUtils.AUC_TYPE_AUCTION;
        }

        if(aucType == RequestUtils.AUC_TYPE_AUCTION) {
            showItemsNum(false);
            showMinBid(true);
        } else if(aucType == RequestUtils.AUC_TYPE_BUYNOW) {
            showItemsNum(true);
            showMinBid(false);
        }
    }

    /**
     * The id compared here is the one onClick passed to showGetCategoryFragment, so the result
     * goes into the field that asked for it. Clearing backResult lets a later hide and show reset
     * the form again.
     */
    public void showCategory(int categoryViewId, String category) {
        backResult = false;

        if (selectedCat.getId() == categoryViewId) {
            selectedCat.setText(category);
        } else if (secSelectedCat.getId() == categoryViewId) {
            secSelectedCat.setText(category);
        }
    }

    /**
     * The Integer keys are the condition codes. Through initSpinner they become the spinner's
     * selected items, which setState sends as the condition.
     */
    private Map<Integer, String> createStatesMap(Context cont) {
        // Insertion order is the display order, so new is listed before not used. No selection is
        // the placeholder rejected by validateState.
        Map<Integer, String> statesMap = new LinkedHashMap<>();

        statesMap.put(AuctionItemDetails.NO_SELECTION_STATE, cont.getString(R.string.choose_please));
        statesMap.put(AuctionItemDetails.IN_DESCRIPTION_STATE, cont.getString(R.string.in_description_state));
        statesMap.put(AuctionItemDetails.NEW_STATE, cont.getString(R.string.new_state));
        statesMap.put(AuctionItemDetails.NOT_USED_STATE, cont.getString(R.string.not_used_state));
        statesMap.put(AuctionItemDetails.BEST_STATE, cont.getString(R.string.best_state));
        statesMap.put(AuctionItemDetails.FEW_USED_STATE, cont.getString(R.string.few_used_state));
        statesMap.put(AuctionItemDetails.USED_STATE, cont.getString(R.string.used_state));
        statesMap.put(AuctionItemDetails.MUCH_USED_STATE, cont.getString(R.string.much_used_state));
        statesMap.put(AuctionItemDetails.DEFECT_STATE, cont.getString(R.string.defect_state));

        return statesMap;
    }

    /**
     * A LinkedHashMap behind the HashMap type keeps insertion order. So position 0 is the
     * placeholder that clearViews selects, and positions in setDefaultValues follow this order,
     * e.g. code 7 is at index 3.
     */
    private HashMap<Integer, String> createDurationMap(Context cont) {
        HashMap<Integer, String> map = new LinkedHashMap<>();

        map.put(DURATION_CODE_NO_SELECTION, cont.getString(R.string.choose_please));
        map.put(DURATION_CODE_THREE_DAYS, DURATION_LABEL_THREE_DAYS);
        map.put(DURATION_CODE_FIVE_DAYS, DURATION_LABEL_FIVE_DAYS);
        map.put(DURATION_CODE_WEEK, DURATION_LABEL_WEEK);
        map.put(DURATION_CODE_TEN_DAYS, DURATION_LABEL_TEN_DAYS);
        map.put(DURATION_CODE_TWO_WEEKS, DURATION_LABEL_TWO_WEEKS);
        map.put(DURATION_CODE_THREE_WEEKS, DURATION_LABEL_THREE_WEEKS);
        map.put(DURATION_CODE_TWENTY_FIVE_DAYS, DURATION_LABEL_TWENTY_FIVE_DAYS);
        map.put(DURATION_CODE_MONTH, DURATION_LABEL_MONTH);

        return map;
    }

    /**
     * Only delegates to initSpinner. clearViews calls it again so the duration spinner gets a
     * fresh adapter.
     */
    private void initDuration(final Spinner spinner, final Map<Integer, String> itemMap) {
        initSpinner(spinner, itemMap);
    }

    private void initReservePrice(Spinner spinner) {
        // The entries come from a string array resource. Only the selected position is ever read.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(host, R.array.songstitudes, android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
    }

    /**
     * The adapter items are the map keys, so getSelectedItem returns the Integer code while each
     * row shows the map's label. For example, the third entry of statesMap returns NEW_STATE and
     * shows its resource text.
     */
    private void initSpinner(Spinner spinner, final Map<Integer, String> itemMap) {
        Integer[] ids = new Integer[itemMap.size()];
        ids = itemMap.keySet().toArray(ids);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(host, 0, ids) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                TextView label;
                // A recycled view is reused; otherwise a fresh platform spinner row is inflated.
                if (v == null) {
                    label = (TextView) View.inflate(getContext(), android.R.layout.simple_spinner_item, null);
                } else {
                    label = (TextView) v;
                }
                label.setText(getText(position));
                return label;
            }
            @Override
            public View getDropDownView(int position, View v, ViewGroup parent) {
                // ArrayAdapter would show the item's toString, which is the bare code, so the
                // label text replaces it after the view is built with the drop-down layout set
                // below.
                TextView label = (TextView) super.getDropDownView(position, v, parent);
                label.setText(getText(position));
                return label;
            }

            private String getText(int position) {
                Integer key = getItem(position);
                return itemMap.get(key);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void showMinBid(boolean show) {
        minBidLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showItemsNum(boolean show) {
        numItemsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * GONE removes the delay radio group and its label from the layout, not just from sight.
     */
    private void showDelaySection(boolean show) {
        int visibility;
        if(show) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        delay.setVisibility(visibility);
        delayLabel.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.select_category_first:
                // backResult is raised before the picker covers this fragment, so onHiddenChanged
                // keeps the form. The field's view id is passed on so showCategory can later fill
                // the right field.
                backResult = true;
                selectedCat.setError(null);
                int tag = selectedCat.getId();
                host.showGetCategoryFragment(tag);
                break;

            case R.id.select_category_second:
                backResult = true;
                secSelectedCat.setError(null);
                tag = secSelectedCat.getId();
                host.showGetCategoryFragment(tag);
                break;

            case R.id.photo_layout:
                showEditPhotoDlg();
                break;

            case R.id.get_image_1:
            case R.id.get_image_2:
            case R.id.get_image_3:
            case R.id.get_image_4:
            case R.id.get_image_5:
            case R.id.get_image_6:
                // A filled button becomes the main photo; an empty one opens the gallery picker
                // through setPreview.
                setPreview((ImageView) v);
                break;

            case R.id.submit:
                // The keyboard is hidden before validation runs, because a failing check may
                // request focus or scroll to a field.
                hideKeyboard(title);
                uploadSellItem();
                break;
        }
    }

    /**
     * The item index follows the order of R.array.photo_edit_items: 0 changes the selected photo,
     * 1 removes it.
     */
    private Dialog createEditPhotoDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setItems(R.array.photo_edit_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        changePhoto();
                        break;

                    case 1:
                        removeSelectedPhoto();
                        break;
                }
            }
        });
        return builder.create();
    }

    /** if main photo is empty, pick the photo file. else show photo edit dialog */
    private void showEditPhotoDlg() {
        boolean mainPhotoIsEmpty = mainPhoto.getTag(PHOTO_PATH_TAG) == null && mainPhoto.getTag(URL_TAG) == null;
        if(mainPhotoIsEmpty) {
            pickPhoto();
        } else {
            editPhoto.show();
        }
    }

    /**
     * Clearing both tags makes setPreview treat the button as empty and open the picker. The
     * picked image is then placed in the first empty button by onActivityResult.
     */
    private void changePhoto() {
        int index = getSelectedPhotoBtnPos();
        changePhoto(photoBtns.get(index));
    }

    private void changePhoto(ImageView imageView) {
        imageView.setTag(PHOTO_PATH_TAG, null);
        imageView.setTag(URL_TAG, null);
        setPreview(imageView);
    }

    @Override
    public void onCheckedChanged(RadioGroup rg, int checkedId) {
        int visibility;
        if(checkedId == R.id.delay) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        timeLayout.setVisibility(visibility);
        dateLayout.setVisibility(visibility);
        dateDelay.setVisibility(visibility);
    }

    /**
     * The adapter items are the map keys and the rows show the map values. getSelectedItem
     * therefore returns the key, which setDelay sends. Storing the map as the spinner tag is how
     * setDelayValue knows the spinner was filled from server data.
     */
    private void initDateSpinner(Spinner dateSpn, final Map<String, String> datesMap) {
        // The key order, and so the row order, is whatever order the server-supplied map iterates
        // in.
        final String[] datesArray = datesMap.keySet().toArray(new String[0]);
        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(host, 0, datesArray) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                TextView label;
                if (v == null) {
                    label = (TextView) View.inflate(getContext(), android.R.layout.simple_spinner_item, null);
                    label.setGravity(Gravity.CENTER);
                } else {
                    label = (TextView) v;
                }
                label.setText(getText(position));
                label.setEllipsize(null);
                return label;
            }
            @Override
            public View getDropDownView(int position, View v, ViewGroup parent) {
                // The drop-down always inflates a new row and ignores the recycled view. The label
                // is kept whole rather than shortened with an ellipsis.
                TextView label = (TextView) View.inflate(getContext(), android.R.layout.simple_spinner_dropdown_item, null);
                label.setText(getText(position));
                label.setEllipsize(null);
                return label;
            }

            private String getText(int position) {
                String key = datesArray[position];
                return datesMap.get(key);
            }
        };
        dateSpn.setAdapter(dateAdapter);
        dateSpn.setTag(datesMap);
    }

    /**
     * The first category is required. An empty second category is sent as null.
     */
    private boolean setCategories(SellItem item, boolean focus) {
        boolean catOk = isCategoryValid(selectedCat, focus);
        if (!catOk) {
            return false;
        } else {
            item.setCategory(selectedCat.getText().toString());

            String category2 = secSelectedCat.getText().toString();
            if (!category2.isEmpty()) {
                item.setCategory2(category2);
            } else {
                item.setCategory2(null);
            }
            return true;
        }
    }

    /**
     * Only the title is required. The article number is sent as typed, even when empty.
     */
    private boolean setTitles(SellItem item, boolean focus) {
        boolean titleOk = isInputValid(title, focus);
        if (!titleOk) {
            return false;
        } else {
            item.setTitle(title.getText().toString());
            item.setArtnr(artikelNr.getText().toString());
            return true;
        }
    }

    private boolean setDuration(SellItem item, boolean focus) {
        if (!validateDuration(focus)) {
            return false;
        } else {
            item.setDuration((Integer) durationSpn.getSelectedItem());
            return true;
        }
    }

    /**
     * Commas become dots before parsing, so "12,50" is sent as 12.5. An empty buy-now is sent as
     * null and an empty minimum bid as 0. The minimum bid also becomes the price, the base price
     * goes out as raw text, and the bid count starts at 0.
     */
    private boolean setPrices(SellItem item, boolean focus) {
        if (!validatePrices(focus)) {
            return false;
        } else {
            String buynowStr = buynow.getText().toString().replaceAll(",", ".");
            Float value = buynowStr.isEmpty() ? null : Float.valueOf(buynowStr);
            item.setBuynow(value);

            String minBidStr = minBid.getText().toString().replaceAll(",", ".");
            float minBidValue = minBidStr.isEmpty() ? 0 : Float.valueOf(minBidStr);
            item.setMinimum_bid(minBidValue);
            item.setPrice(minBidValue);

            item.setBasePrice(basePrice.getText().toString());
            String itemNumStr = itemsNum.getText().toString();
            item.setQuantity(itemNumStr.length() > 0 ? Integer.valueOf(itemNumStr) : null);
            item.setNumbids(0);
            return true;
        }
    }

    /**
     * Each of the seven payment types has a fixed slot. A checked box puts its label text in the
     * slot and an unchecked box leaves an empty string, so the array length never changes.
     */
    private boolean setPayments(SellItem item, boolean focus) {
        String[] payments = new String[7];
        payments[0] = paymentInCash.isChecked() ? paymentInCash.getText().toString() : "";
        payments[1] = cashOnDelivery.isChecked() ? cashOnDelivery.getText().toString() : "";
        payments[2] = paypal.isChecked() ? paypal.getText().toString() : "";
        payments[3] = check.isChecked() ? check.getText().toString() : "";
        payments[4] = inDescription.isChecked() ? inDescription.getText().toString() : "";
        payments[5] = paymentInAdvance.isChecked() ? paymentInAdvance.getText().toString() : "";
        payments[6] = transfer.isChecked() ? transfer.getText().toString() : "";

        if (!checkPayments(payments)) {
            String error = host.getString(R.string.payment_fail);
            // A checkbox group has no error text of its own, so the error is shown on the caption.
            paymentCaption.setError(error);
            if (focus) {
                paymentCaption.requestFocus();
            }
            return false;
        } else {
            item.setPayments(payments);
            String paymentLabel = createPaymentLabel(payments);
            item.setPaymentLabel(paymentLabel);

            // Haggling is true only when the yes button is checked; any other state sends false.
            int id = this.haggle.getCheckedRadioButtonId();
            boolean isHaggle = id == R.id.haggle_yes;
            item.setHaggle(isHaggle);
            item.setDiffSt(diffSt.isChecked());
            return true;
        }
    }

    /**
     * Joins the non-empty entries with ", " and then cuts the last separator. For example, "A",
     * "", "B" gives "A, B, " and then "A, B". It is called only after checkPayments found at least
     * one non-empty entry, so there is always a trailing ", " to cut.
     */
    private String createPaymentLabel(String[] payments) {
        String label = "";
        for(String payment : payments) {
            label += payment.length() > 0 ? payment + ", " : "";
        }

        return label.substring(0, label.length() - 2);
    }

    /**
     * Always returns true, so it never fails validation. Any checked button other than immediately
     * counts as delayed. The date key must parse as yyyy-MM-dd; if it does not, a ParseException
     * reaches uploadSellItem. The start time is built in the device's default time zone.
     */
    private boolean setDelay(SellItem item) throws ParseException {
        boolean immediately = delay.getCheckedRadioButtonId() == R.id.immediately;
        item.setDelay(!immediately);

        if (!immediately) {
            String date = (String) dateDelay.getSelectedItem();
            item.setStartsd(date);
            String starts_h = (String) hours.getSelectedItem();
            item.setStartsh(starts_h);
            String starts_m = (String) minutes.getSelectedItem();
            item.setStartsm(starts_m);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date dateDate = sdf.parse(date);
            Calendar instance = Calendar.getInstance();
            instance.setTime(dateDate);
            instance.set(Calendar.HOUR, Integer.parseInt(starts_h));
            instance.set(Calendar.MINUTE, Integer.parseInt(starts_m));
            long time = instance.getTimeInMillis();
            item.setStartDate(time);
        } else {
            item.setStartsd(null);
            item.setStartsh(null);
            item.setStartsm(null);
        }
        return true;
    }

    /**
     * Shipping costs are read and sent even for personal collection, as null when empty. The
     * checked button's tag is sent both as delivery and as international.
     */
    private boolean setDelivery(SellItem item, boolean focus) {
        int versandId = international.getCheckedRadioButtonId();

        View selectedVersand = international.findViewById(versandId);
        // shipping costs are only required when the item is shipped
        if (selectedVersand.getId() != R.id.personal_collection_only && !isInputValid(shippingCost, focus)) {
            return false;
        }

        String costString = shippingCost.getText().toString().replaceAll(",", ".");
        Float value = costString.isEmpty() ? null : Float.valueOf(costString);
        item.setShippingCosts(value);

        String delivery = (String) selectedVersand.getTag();
        item.setDelivery(delivery);
        item.setInternational(delivery);
        return true;
    }

    /**
     * The markers need no validation. submit calls this only after every check has passed.
     */
    private void setMarkers(SellItem item) {
        item.setTopkat(topCat.isChecked());
        item.setMarker(markedText.isChecked());
        item.setOnMainPage(onMainPage.isChecked());
        item.setFett(markedFont.isChecked());
        item.setGalerie(gallery.isChecked());
    }

    /**
     * The zip code is checked only when the location passes, so at most one of the two shows an
     * error at a time.
     */
    private boolean setLocations(SellItem item, boolean focus) {
        boolean locationOk = isInputValid(location, focus);
        boolean locationsOk = locationOk;
        if (locationOk) {
            locationsOk = isInputValid(location_zip, focus);
        }

        if (!locationsOk) {
            return false;
        } else {
            item.setLocation(location.getText().toString());
            item.setLocation_zip(location_zip.getText().toString());
            item.setHideCounter(hideCounter.isChecked());
            return true;
        }
    }

    /**
     * The additional description is required only while its layout is visible, which setEditable
     * controls. Its text is always sent, even when the layout is hidden.
     */
    private boolean setDescriptions(SellItem item, boolean focus) {
        boolean descrOk = isInputValid(description, focus);
        if (!descrOk) {
            return false;
        }

        if (addDescrLayout.getVisibility() == View.VISIBLE) {
            descrOk = isInputValid(addDescription, focus);
            if (!descrOk) {
                return false;
            }
        }

        String descr = description.getText().toString();
        item.setDescription(descr);
        item.setDescription_add(addDescription.getText().toString());
        return true;
    }

    /**
     * The condition goes out as the spinner's Integer code and the reserve price as the spinner
     * position.
     */
    private boolean setState(SellItem item, boolean focus) {
        if (!validateState(focus)) {
            return false;
        } else {
            item.setZustand((Integer) itemStates.getSelectedItem());
            item.setReservePrice(reservePrice.getSelectedItemPosition());
            return true;
        }
    }

    /** submit all data. calls server api */
    private void uploadSellItem() {
        // Turns a date parse failure in setDelay into a toast. Any other exception passes through.
        try {
            submit();
        } catch (ParseException e) {
            Toast.makeText(host, "Server sends wrong date params. Contact to server administartor", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each setter gets the result so far as its focus flag. Only the first failing field takes
     * focus or is scrolled to, yet &= does not short-circuit, so every check still runs and shows
     * its error. For example, with an empty title and an empty location, the title takes focus and
     * the location only shows its error.
     */
    private void submit() throws ParseException {
        SellItem item = new SellItem();
        boolean focus = true;
        boolean dataIsValid;
        dataIsValid = setCategories(item, focus);
        dataIsValid &= setTitles(item, dataIsValid);
        dataIsValid &= setDuration(item, dataIsValid);
        dataIsValid &= setPrices(item, dataIsValid);
        dataIsValid &= setDelivery(item, dataIsValid);
        dataIsValid &= setState(item, dataIsValid);
        dataIsValid &= setPayments(item, dataIsValid);
        dataIsValid &= setDescriptions(item, dataIsValid);
        dataIsValid &= setLocations(item, dataIsValid);
        dataIsValid &= setDelay(item);
        if (!dataIsValid) {
            return;
        }
        setMarkers(item);
        item.setId(sellItemId);
        if(aucType != null) {
            item.setAuction_type(aucType);
        }
        item.setUser(userId);

        // The photo list of the SellItem built above picks the path. An empty list goes through
        // upload, which first collects files from the photo buttons; otherwise the item is posted
        // directly.
        List<String> images = item.getPhotos();
        boolean noLocalPhotos = images.isEmpty();
        if(noLocalPhotos) {
            upload(item);
        } else {
            uploadSellItem(item);
        }
    }

    /**
     * A local path becomes a File. A URL is resolved to the Universal Image Loader disk-cache file
     * for that URL and skipped when it is not cached. The resulting files are uploaded in button
     * order, starting at server position 0.
     */
    private void upload(SellItem item) {
        List<File> files = new ArrayList<>();
        for(ImageView photoBtn : photoBtns) {
            String name = (String) photoBtn.getTag(URL_TAG);
            boolean isFromGallery = photoBtn.getTag(PHOTO_PATH_TAG) != null;
            if(isFromGallery) {
                String fileName = (String) photoBtn.getTag(PHOTO_PATH_TAG);
                File file = new File(fileName);
                files.add(file);
            } else {
                if(name != null) {
                    File file = DiskCacheUtils.findInCache(name, ImageLoader.getInstance().getDiskCache());
                    if(file != null) {
                        files.add(file);
                    }
                }
            }
        }

        String waitingMsg = host.getString(R.string.waiting_please);
        ProgressDialog waiting = ProgressDialog.show(host, "", waitingMsg);
        uploadImages(item, waiting, files, 0);
    }

    /**
     * @param item item with some photo references or real photos
     * @param waiting progress dialog shown while uploading
     * @param files is list of real photos
     * @param fotoPos refers the photo NO. on server
     */
    private void uploadImages(final SellItem item, final ProgressDialog waiting, final List<File> files, final int fotoPos) {
        // The upload is a chain in which each step removes the first file from the list. A success
        // calls this method again with the next position; an empty list dismisses the dialog and
        // posts the item. For example, 3 files go out at positions 0, 1 and 2 before the post. A
        // null file is skipped without moving the position.
        if(files.isEmpty()) {
            waiting.dismiss();
            successImageUploadCallback(item);
        } else {
            final File file = files.remove(0);
            if(file != null) {
                String msg = host.getString(R.string.waiting_please);
                waiting.setMessage(msg);
                RequestUtils.getInstance()
                        .uploadImage(host, file, new InternetDownloadHandler(host) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String body) {
                                super.onSuccess(statusCode, headers, body);
                                // The server reports errors in the body, so the body text is
                                // checked here rather than the status code. An error stops the
                                // chain, and the item is not posted.
                                if(body.contains("errors")) {
                                    waiting.dismiss();
                                    ErrorMsg errorMsg = gson.fromJson(body, ErrorMsg.class);
                                    // Only the first of the server's error messages is shown.
                                    String errorMessage = errorMsg.getErrors()[0].errorMessage;
                                    String msg = "Foto hochladen Fehler - " + errorMessage;
                                    Toast.makeText(host, msg, Toast.LENGTH_LONG).show();
                                } else {
                                    UploadImageResult result = gson.fromJson(body, UploadImageResult.class);
                                    String filename = result.getFilename();
                                    // The server's file name is appended to the item's photos, so
                                    // the list follows upload order.
                                    item.getPhotos().add(filename);
                                    uploadImages(item, waiting, files, fotoPos + 1);
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                                waiting.dismiss();
                                String msg = "Hochladen von Dateien %s Fehler erneut versuchen Sie es später";
                                msg = String.format(msg, file.getName());
                                Toast.makeText(host, msg, Toast.LENGTH_LONG).show();
                            }
                        }, fotoPos);
            } else {
                uploadImages(item, waiting, files, fotoPos);
            }
        }
    }

    private void successImageUploadCallback(SellItem item) {
        uploadSellItem(item);
    }

    private void uploadSellItem(SellItem item) {
        try {
            sellItem(item);
        } catch (IOException e) {
            Toast.makeText(host, "Encoding error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * uploads the sell item to the server.
     */
    private void sellItem(final SellItem sellItem) throws IOException {
        // The upload URL and the confirm data are built before the request and later passed to the
        // preview. onFinish closes the progress dialog whatever the outcome.
        String msg = host.getString(R.string.uploading_data);
        final ProgressDialog waiting = ProgressDialog.show(host, "", msg);
        final RequestUtils requestUtil = RequestUtils.getInstance();
        final String url = requestUtil.createUploadUrl(host, sellItem.getId(), mode);
        final String confirmData = requestUtil.createUploadConfirm(sellItem, mode);
        requestUtil.uploadItem(host, sellItem, url, new InternetDownloadHandler(host) {
            @Override
            public void onFinish() {
                waiting.dismiss();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                Gson gson = GsonUtils.getGson();
                // The body is sorted by substring. A login action counts as failure; a preview,
                // auc, item or edit marker counts as success; a suspension marker gives its own
                // message; anything else is parsed as an error list.
                boolean userMustLoggedIn = body.contains("{ \"action\":\"login\",\"href\":\"/market//sell.php\" }") ||
                                           body.contains("{ \"action\":\"login\",\"href\":\"/market/login_menu.php\" }");
                if (userMustLoggedIn) {
                    onFailure(-1, null, "Server-Fehler versuchen Sie es später erneut", null);
                } else if(body.contains("\"mode\":\"preview\"") || body.contains("\"auc\":{") || body.contains("\"item\":{") ||
                          body.contains("\"mode\":\"edit\"")) {
                    // Set before showing the preview, so hiding this fragment for the preview
                    // keeps the form.
                    backResult = true;
                    UploadResponse uploadResponse = gson.fromJson(body, UploadResponse.class);
                    host.showPreview(sellItem, uploadResponse.getFees(), url, confirmData);
                } else if(body.contains("you_suspended")) {
                    onFailure(-1, null, "Ihr Benutzer-Konto wurde gesperrt oder ist noch nicht bestätigt!", null);
                } else {
                    ErrorMsg errorMsg = gson.fromJson(body, ErrorMsg.class);
                    String msg = errorMsg.getErrors()[0].errorMessage;
                    onFailure(-1, null, msg, null);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                // Calls from onSuccess pass statusCode -1 with null headers and null error, so
                // their body is a message, shown with its HTML removed. Any other failure shows
                // the generic can-not-upload text.
                String msg = statusCode == -1 && headers == null && error == null ? Html.fromHtml(body).toString() : host.getString(R.string.can_not_upload_on_server);
                showDialog(msg);
            }
        }, mode);
    }

    /**
     * The public reset: it drops the pending-result flag, then resets the views and the editing
     * context.
     */
    public void clearAll() {
        backResult = false;
        clearViews();
        clearData();
    }

    private void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private boolean validateDuration(boolean focus) {
        // DURATION_CODE_NO_SELECTION is the "choose please" entry. The message is written into the
        // shown item too, because a spinner has no error text of its own.
        boolean valide = !DURATION_CODE_NO_SELECTION.equals(durationSpn.getSelectedItem());
        if (!valide) {
            String msg = host.getString(R.string.choose_duration_please);
            // getSelectedView is the TextView built by initSpinner's getView, so the cast holds,
            // and the message replaces the placeholder text shown there.
            TextView text = (TextView) durationSpn.getSelectedView();
            text.setError(msg);
            text.setText(msg);
        }

        if (!valide && focus) {
            scrollToView(durationSpn);
        }
        return valide;
    }

    /**
     * bottom minus height is the view's top inside its parent, and the fragment root is scrolled
     * to it. For example, bottom 900 and height 60 scroll to 840. Without a root view nothing
     * happens.
     */
    private void scrollToView(View view) {
        View scrollContainer = getView();
        if(scrollContainer == null) {
            return;
        }

        int viewBottomInPixel = view.getBottom();
        int viewHeightInPixel = view.getHeight();
        int scrollPosition = viewBottomInPixel - viewHeightInPixel;
        scrollContainer.scrollTo(0, scrollPosition);
    }

    /**
     * minBidShown is true when the minimum bid field is shown and enabled. In that case the minimum
     * bid is required; otherwise the quantity and buy-now price are. The price pair check runs only
     * with both filled. Example: min bid "10,00" against buy-now "10" is rejected, because the
     * minimum must be strictly lower.
     */
    private boolean validatePrices(boolean focus) {
        boolean minBidShown = minBid.isEnabled() && minBid.getVisibility() == View.VISIBLE;
        if (minBidShown) {
            if (!isInputValid(minBid, focus)) {
                return false;
            }
        } else {
            if (!isItemNumValid(focus) || !isInputValid(buynow, focus)) {
                return false;
            }
        }

        if (!disableBasePrice.isChecked()) {
            boolean valide = isInputValid(basePrice, focus);
            if (!valide) {
                return false;
            }
        }

        // Commas become dots so both strings parse as Float. A disabled or empty field simply
        // skips the comparison.
        String buynowStr = buynow.getText().toString().replaceAll(",", ".");
        String minBidStr = minBid.getText().toString().replaceAll(",", ".");
        boolean bothPricesAreEntered = !buynowStr.isEmpty() && !minBidStr.isEmpty();
        if (bothPricesAreEntered) {
            Float buynowFloat = Float.valueOf(buynowStr);
            Float minimumBid = Float.valueOf(minBidStr);
            if (minBidShown && minimumBid >= buynowFloat) {
                String msg = host.getString(R.string.prices_error);
                minBid.setError(msg);
                if (focus) {
                    minBid.requestFocus();
                }
                return false;
            }
        }

        return true;
    }

    /**
     * The empty check runs first, then the value must be positive. For example, "0" passes the
     * empty check but gets must_be_more_than_zero.
     */
    private boolean isItemNumValid(boolean focus) {
        boolean numValid = isInputValid(itemsNum, focus);
        if (!numValid) {
            return false;
        }
        numValid = Integer.valueOf(itemsNum.getText().toString()) > 0;
        if (!numValid) {
            String msg = host.getString(R.string.must_be_more_than_zero);
            itemsNum.setError(msg);
        }

        if (!numValid && focus) {
            itemsNum.requestFocus();
        }
        return numValid;
    }

    /**
     * "0" is what clearViews writes into the category fields, so it counts as no category, just
     * like blank text after trimming.
     */
    private boolean isCategoryValid(EditText cat, boolean focus) {
        String text = cat.getText().toString().trim();
        boolean valid = !text.isEmpty() && !text.equals("0");

        if (!valid) {
            String msg = host.getString(R.string.category_empty);
            cat.setError(msg);
        }

        if (!valid && focus) {
            cat.requestFocus();
        }
        return valid;
    }

    /**
     * Disabled fields always pass, so fields locked by setEditable never block a submit. Text that
     * is only whitespace counts as empty.
     */
    private boolean isInputValid(EditText input, boolean focus) {
        boolean enabled = input.isEnabled();
        if (!enabled) {
            return true;
        }

        boolean valide = input.getText().toString().trim().length() > 0;
        if (!valide) {
            String msg = host.getString(R.string.can_not_be_empty);
            input.setError(msg);
        }

        if (!valide && focus) {
            input.requestFocus();
        }
        return valide;
    }

    private boolean validateState(boolean focus) {
        // NO_SELECTION_STATE is the "choose please" entry of statesMap.
        boolean valide = (Integer) itemStates.getSelectedItem() != AuctionItemDetails.NO_SELECTION_STATE;
        if (!valide) {
            String msg = host.getString(R.string.input_state_please);
            TextView text = (TextView) itemStates.getSelectedView();
            text.setError(msg);
            text.setText(msg);

            // Unlike validateDuration, this also requests focus on the shown label before
            // scrolling to the spinner.
            if (focus) {
                text.requestFocus();
                scrollToView(itemStates);
            }
            return false;
        }
        return true;
    }

    /**
     * True as soon as any slot is non-empty, that is, as soon as any payment box is checked.
     */
    private boolean checkPayments(String[] payments) {
        for (String str : payments) {
            if (!str.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the content resolver gives no file path for the picked URI.
     */
    private File getImage(Intent data) {
        Uri selectedImage = data.getData();
        String filename = getPath(selectedImage);
        if (filename != null) {
            return new File(filename);
        }
        return null;
    }

    /**
     * The removed button is the one whose tag matches the main photo. It is cleared first, then
     * the later photos move one place left and the main photo follows the new first button.
     */
    private void removeSelectedPhoto() {
        int position = getSelectedPhotoBtnPos();
        ImageView imageView = photoBtns.get(position);
        if(imageView != null) {
            clearPhotoButton(imageView);
            movePreviewsLeft(position);
        }
    }

    /**
     * used for shifting the photo previews to the left after a removal
     * @param fromIndex index of the removed photo button
     */
    private void movePreviewsLeft(int fromIndex) {
        // subList is a view over photoBtns from the removed index on. For example, with photos A,
        // B and C in buttons 0 to 2, removing B clears button 1 and collects only C. C is then
        // shown in button 1, buttons 2 to 5 are cleared, and the main photo becomes A.
        List<ImageView> viewsFollowedDeletedOne = photoBtns.subList(fromIndex, photoBtns.size());
        List<String> paths = new ArrayList<>();
        List<Bitmap> bitmaps = new ArrayList<>();
        for(ImageView photoBtn : viewsFollowedDeletedOne) {
            String path = (String) photoBtn.getTag(PHOTO_PATH_TAG);
            if(path == null) {
                path = (String) photoBtn.getTag(URL_TAG);
            }
            if(path != null) {
                paths.add(path);
                // Bitmaps are captured before any button is rewritten, because the loop below
                // overwrites the same views.
                bitmaps.add(((BitmapDrawable) photoBtn.getDrawable()).getBitmap());
            }
        }

        // move left
        int index = 0;
        for(; index < paths.size(); index++) {
            ImageView imageView = viewsFollowedDeletedOne.get(index);
            String path = paths.get(index);
            if(path.startsWith("http://")) {
                showUrlImage(path, imageView);
            } else {
                Bitmap bitmap = bitmaps.get(index);
                showPhoto(path, imageView, bitmap);
            }
        }

        // clear the rest photoBtns
        for(; index < viewsFollowedDeletedOne.size(); index++) {
            ImageView photoBtn = viewsFollowedDeletedOne.get(index);
            clearPhotoButton(photoBtn);
        }

        // set first photo to the main
        ImageView first = photoBtns.get(0);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) first.getDrawable();

        String photoPath = (String) first.getTag(PHOTO_PATH_TAG);
        String urlPath = (String) first.getTag(URL_TAG);
        if(photoPath != null) {
            showMainImage(bitmapDrawable.getBitmap(), photoPath);
        } else if(urlPath != null) {
            showMainImage(urlPath);
        } else {
            clearMainPhoto();
        }
    }

    /**
     * The local path tag is set and the URL tag cleared, so a view never holds both kinds.
     */
    private void showPhoto(String path, ImageView imageView, Bitmap bitmap) {
        imageView.setTag(PHOTO_PATH_TAG, path);
        imageView.setTag(URL_TAG, null);
        imageView.setImageBitmap(bitmap);
    }

    /** returns the index of the photo button showing the main photo; 0 if the main photo is empty */
    private int getSelectedPhotoBtnPos() {
        // The main photo's tag is compared with the same tag key on each button. When no button
        // matches, the loop ends and the result equals photoBtns.size().
        Object path = mainPhoto.getTag(PHOTO_PATH_TAG);
        Object url = mainPhoto.getTag(URL_TAG);
        boolean noPhoto = path == null && url == null;
        if(noPhoto) {
            return 0;
        }

        int tagKey = PHOTO_PATH_TAG;
        if(path == null) {
            path = url;
            tagKey = URL_TAG;
        }
        int index = 0;
        for(ImageView photoBtn : photoBtns) {
            if(path.equals(photoBtn.getTag(tagKey))) {
                return index;
            }
            index++;
        }

        return index;
    }

    /**
     * Reads the MediaStore DATA column for the picked URI and uses only the first row. A null
     * cursor gives null, and getImage then returns null.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = host
                .getContentResolver()
                .query(uri, projection, null, null, null);

        if(cursor == null) {
            return null;
        }

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * An empty button opens the picker. A URL button shows its URL as the main photo, and a local
     * button passes its current bitmap on. Either way the main photo's placeholder label is
     * hidden.
     */
    private void setPreview(ImageView view) {
        Object photoPath = view.getTag(PHOTO_PATH_TAG);
        boolean isPhoto = photoPath != null;
        boolean isUrl = view.getTag(URL_TAG) != null;
        if(!isPhoto && !isUrl) {
            pickPhoto();
        } else {
            if(view.getTag(URL_TAG) != null) {
                showUrlImage((String) view.getTag(URL_TAG), mainPhoto);
                mainPhotoLabel.setVisibility(View.GONE);
            } else {
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                showMainImage(bitmap, (String) photoPath);
            }
        }
    }

    private void showMainImage(Bitmap bitmap, String path) {
        showPhoto(path, mainPhoto, bitmap);
        mainPhotoLabel.setVisibility(View.GONE);
    }

    private void showMainImage(String path) {
        showUrlImage(path, mainPhoto);
        mainPhotoLabel.setVisibility(View.GONE);
    }

    /** return first empty photo button. if all are full, return null */
    private ImageView getFirstEmpty() {
        for(ImageView photoBtn : photoBtns) {
            if(photoBtn.getTag(PHOTO_PATH_TAG) == null && photoBtn.getTag(URL_TAG) == null) {
                return photoBtn;
            }
        }
        return null;
    }

    /**
     * The result arrives in onActivityResult under PICK_PHOTO_REQUEST_CODE.
     */
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_PHOTO_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image goes into the first empty button and is then shown as the
                    // main photo.
                    // An image without a file path, as from a cloud provider, is refused below.
                    File imageFile = getImage(data);
                    String photoPath = imageFile == null ? null : imageFile.getPath();
                    // The whole file is decoded. A file that cannot be decoded gives null, and the
                    // user gets the get_image_error toast instead.
                    Bitmap imageBitmap = photoPath == null ? null : BitmapFactory.decodeFile(photoPath);
                    if (imageBitmap != null) {
                        ImageView imageView = getFirstEmpty();
                        imageView.setImageBitmap(imageBitmap);
                        imageView.setTag(PHOTO_PATH_TAG, imageFile.getPath());
                        setPreview(imageView);
                    } else {
                        Toast.makeText(getActivity(), R.string.get_image_error, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Shown without a pending result, the form resets and loads defaults; hidden without one, the
     * editing context is cleared. While backResult is true, as during a category pick or the
     * preview, neither happens and the form keeps its input.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !backResult) {
            clearViews();
            downloadDefaultValues();
        }

        if (hidden && !backResult) {
            clearData();
        }
    }

    /**
     * When defaults were just requested by item id, the user-info request is skipped this one
     * time.
     */
    private void downloadDefaultValues() {
        if (!fromUrl) {
            downloadUserInfo();
        } else {
            fromUrl = false;
        }
    }

    /**
     * Stores the mode first, because the handler and downloadUserInfo read it when responses
     * arrive. fromUrl keeps the next show of the fragment from starting a second defaults load.
     */
    public void downloadDefaultValues(Integer aucId, int mode) {
        this.mode = mode;
        fromUrl = true;

        RequestUtils instance = RequestUtils.getInstance();
        String url = instance.createDefaultValuesUrl(aucId);
        // In copy mode this request applies only the values; the editable flags come from the
        // follow-up request.
        boolean onlyValues = mode == RequestUtils.COPY_ITEM_MODE;
        instance.getUserInfoFromUrl(url, new DefaultValuesHandler(host, false, onlyValues));
    }

    private void downloadUserInfo() {
        // Without a set auction type the request asks for type "1". Copy mode asks only for the
        // editable flags, because the values came from the item request.
        String aucTypeStr = aucType != null ? aucType + "" : "1";
        boolean onlyEditable = mode == RequestUtils.COPY_ITEM_MODE;
        DefaultValuesHandler defaultValuesHandler;
        if(onlyEditable) {
            defaultValuesHandler = new DefaultValuesHandler(host, true, false);
        } else {
            defaultValuesHandler = new DefaultValuesHandler(host);
        }
        RequestUtils.getInstance().getUserInfoFromAucType(aucTypeStr, defaultValuesHandler);
    }

    /**
     * onlyEditable skips writing values and onlyValues skips the editable flags. In copy mode the
     * values-only response calls downloadUserInfo, which asks for flags only; that second handler
     * has onlyEditable set, so the chain stops there.
     */
    private class DefaultValuesHandler extends StringErrHandler {
        boolean onlyEditable, onlyValues;
        public DefaultValuesHandler(Context cont) {
            this(cont, false, false);
        }

        public DefaultValuesHandler(Context cont, boolean onlyEditable, boolean onlyValues) {
            super(cont);
            this.onlyEditable = onlyEditable;
            this.onlyValues = onlyValues;
        }

        @Override
        public void onJsonError(StringMsg errMsg) {
            // Only the first error is shown, and the host then hides the sell screen.
            Toast.makeText(host, errMsg.getErrors()[0], Toast.LENGTH_LONG).show();
            host.hideSellItem();
        }

        @Override
        public void onSuccess(UserSellInfo info) {
            if(!onlyEditable) {
                setUserInfo(info);
            }
            if(!onlyValues) {
                setEditable(info);
            }

            boolean needSecondAttempt = mode == RequestUtils.COPY_ITEM_MODE;
            if(needSecondAttempt && !onlyEditable) {
                downloadUserInfo();
            }
        }

        @Override
        public void onFailure() {
            super.onFailure();
            host.hideSellItem();
        }
    }

    /**
     * userId is kept for submit. The location fields are set here and set again by
     * setDefaultValues.
     */
    private void setUserInfo(UserSellInfo userInfo) {
        DefaultSellValues serverValues = userInfo.getItem();
        userId = serverValues.getUser();
        location.setText(serverValues.getLocation());
        location_zip.setText(serverValues.getLocationZip());
        setDefaultValues(userInfo);
    }

    private void setEditable(UserSellInfo userInfo) {
        EditableInfo editable;
        String haggle = userInfo.getItem().getHaggle();
        // && binds tighter than ||, so the haggle test is one alternative of the OR. In
        // add-description mode the locally built set is used in three cases: the server sends no
        // editable info, it disallows the additional description, or haggle is none of "1", "true"
        // and "".
        boolean addDescrMode = mode == RequestUtils.ADD_DESCRIPTION_MODE && (userInfo.getEditable() == null || !userInfo.getEditable().isDescriptionAdd() ||
                !haggle.equals("1") && !haggle.equalsIgnoreCase("true") && !haggle.equals(""));
        if(addDescrMode) {
            editable = createAddDescrEditable();
        } else {
            editable = userInfo.getEditable();
        }
        // A null result leaves every field's enabled state unchanged.
        if(editable != null) {
            setEditable(editable);
        }
    }

    /**
     * Only the additional description, international shipping and the fett, marker and topkat
     * markers stay editable. The topkat flag also drives gallery and main page in setEditable.
     */
    private EditableInfo createAddDescrEditable() {
        EditableInfo edit = new EditableInfo();
        edit.setAdultcheck(false);
        edit.setArtikelnr(false);
        edit.setArtnr(false);
        edit.setAuctionType(false);
        edit.setBuynow(false);
        edit.setHaggle(false);
        edit.setEwb(false);
        edit.setMes(false);
        edit.setDelay(false);
        edit.setTitle(false);
        edit.setDescription(false);
        edit.setDescriptionAdd(true);
        edit.setImages(false);
        edit.setCategory(false);
        edit.setCategory2(false);
        edit.setMinimumBid(false);
        edit.setLocation(false);
        edit.setLocationZip(false);
        edit.setShipping(false);
        edit.setShippingCosts(false);
        edit.setQuantity(false);
        edit.setPayment(false);
        edit.setInternational(true);
        edit.setFett(true);
        edit.setMarker(true);
        edit.setTopkat(true);
        edit.setZustand(false);
        edit.setDiffst(false);
        edit.setHideCounter(false);
        edit.setShipcostsExtended(false);
        return edit;
    }

    /**
     * Maps each server flag onto its views. The gallery and main-page boxes follow the topkat
     * flag. The hint that buy-now is optional shows only when the minimum bid is editable.
     */
    private void setEditable(EditableInfo editable) {
        if (editable == null) {
            return;
        }

        firstCat.setEnabled(editable.isCategory());
        secCat.setEnabled(editable.isCategory2());
        title.setEnabled(editable.isTitle());
        artikelNr.setEnabled(editable.isArtikelnr());

        setImagesEditable(editable.isImages());
        // Duration and reserve price are locked in add-description mode whatever the server flags
        // say.
        boolean durationIsEnabled = mode != RequestUtils.ADD_DESCRIPTION_MODE;
        durationSpn.setEnabled(durationIsEnabled);
        showDelaySection(editable.isStarts());
        minBid.setEnabled(editable.isMinimum_bid());

        itemsNum.setEnabled(editable.isQuantity());
        buynow.setEnabled(editable.isBuynow());
        // INVISIBLE hides the hint but keeps its space in the layout.
        int visibility = editable.isMinimum_bid() ? View.VISIBLE : View.INVISIBLE;
        buynowOptional.setVisibility(visibility);

        setLayoutEditable(haggle, editable.isHaggle());
        diffSt.setEnabled(editable.isDiffst());
        shippingCost.setEnabled(editable.isShipping_costs());
        setLayoutEditable(international, editable.isInternational());
        itemStates.setEnabled(editable.isZustand());
        description.setEnabled(editable.isDescription());

        visibility = editable.isDescriptionAdd() ? View.VISIBLE : View.GONE;
        addDescrLayout.setVisibility(visibility);

        setLayoutEditable(paymentLayout, editable.isPayment());

        markedFont.setEnabled(editable.isFett());
        markedText.setEnabled(editable.isMarker());
        topCat.setEnabled(editable.isTopkat());
        gallery.setEnabled(editable.isTopkat());
        onMainPage.setEnabled(editable.isTopkat());

        boolean reservePriceIsEnabled = mode != RequestUtils.ADD_DESCRIPTION_MODE;
        reservePrice.setEnabled(reservePriceIsEnabled);
        location.setEnabled(editable.isLocation());
        location_zip.setEnabled(editable.isLocation_zip());
        hideCounter.setEnabled(editable.isHide_counter());
    }

    /**
     * Order matters here. showAucType runs before the price fields are filled. initDelaySection
     * must fill the delay spinners before setDelayValue selects in them. delay.check fires
     * onCheckedChanged, which shows or hides the date and time rows.
     */
    private void setDefaultValues(UserSellInfo userInfo) {
        DefaultSellValues values = userInfo.getItem();

        String aucTypeStr = values.getAuctionType();
        // An empty or missing auction type falls back to an auction.
        int defaultAucType = aucTypeStr != null && aucTypeStr.length() > 0 ?
                Integer.valueOf(aucTypeStr) :
                RequestUtils.AUC_TYPE_AUCTION;
        showAucType(defaultAucType);

        // category
        String category = values.getCategory();
        if(category != null && category.length() > 0) {
            selectedCat.setText(values.getCategory());
        }

        // A new item is sent without an id, so it is posted as new.
        sellItemId = mode != RequestUtils.SELL_ITEM_MODE ? values.getId() : null;

        title.setText(values.getTitle());
        artikelNr.setText(values.getArtnr());
        minBid.setText(values.getMinimum_bid());
        basePrice.setText(values.getBaseprice());
        // A buy-now of "0" means none, so the field stays empty.
        if (!"0".equals(values.getBuynow())) {
            buynow.setText(values.getBuynow());
        }
        itemsNum.setText(values.getQuantity());
        // Flags arrive as strings, and only "1" checks a box.
        diffSt.setChecked(values.getDiffst().equals("1"));
        shippingCost.setText(values.getShipping_costs());

        List<Object> keys = Arrays.asList(durationMap.keySet().toArray());
        String durationValue = values.getDuration();
        if (durationValue.length() > 0) {
            // The spinner position is the code's index in durationMap's key order. For example,
            // duration "7" with keys -1, 3, 5, 7 gives index 3.
            int index = keys.lastIndexOf(Integer.valueOf(durationValue));
            durationSpn.setSelection(index);
        }

        initDelaySection(userInfo.getEditable());
        int id = userInfo.getItem().isDelayed() ? R.id.delay : R.id.immediately;
        delay.check(id);
        setDelayValue(values);

        keys = Arrays.asList(statesMap.keySet().toArray());
        int pos;
        String zustand = values.getZustand();
        if (zustand.length() > 0) {
            pos = keys.lastIndexOf(Integer.valueOf(zustand));
            itemStates.setSelection(pos);
        }

        String payment = values.getPayment();
        if (payment != null && payment.length() > 0) {
            // Each comma-separated name is lower-cased and trimmed to match a paymentsMap key.
            String[] paymentsKeys = payment.split(",");
            for (String key : paymentsKeys) {
                key = key.toLowerCase().trim();
                CheckBox checkBox = paymentsMap.get(key);
                checkBox.setChecked(true);
            }
        }

        description.setText(values.getDescription());
        // The server's international value is one of the shipping buttons' tag strings.
        versandMap.get(values.getInternational()).setChecked(true);

        markedFont.setChecked(values.getFett().equals("1"));
        markedText.setChecked(values.getMarker().equals("1"));
        topCat.setChecked(values.getTopkat().equals("1"));
        gallery.setChecked(values.getGalerie().equals("1"));
        onMainPage.setChecked(values.getStartseite().equals("1"));
        location.setText(values.getLocation());
        location_zip.setText(values.getLocationZip());
        hideCounter.setChecked(values.getHide_counter().equals("1"));

        String haggleValue = values.getHaggle();
        // "1" selects haggling and any other value selects no.
        if("1".equals(haggleValue)) {
            haggle.check(R.id.haggle_yes);
        } else {
            haggle.check(R.id.haggle_no);
        }

        // show images
        String[] images = values.getImages();
        showImages(images);
    }

    /** input the date/time string into spinners under section DELAY */
    private void initDelaySection(EditableInfo editable) {
        if(editable == null) {
            return;
        }

        Map<String, String> starts_d = editable.getStarts_d();
        if(starts_d != null) {
            initDateSpinner(dateDelay, starts_d);
        }

        Map<String, String> starts_m = editable.getStarts_m();
        if(starts_m != null) {
            initDateSpinner(minutes, starts_m);
        }

        Map<String, String> starts_h = editable.getStarts_h();
        if(starts_h != null) {
            initDateSpinner(hours, starts_h);
        }
    }

    /** input the date/time string values into spinners under section DELAY */
    private void setDelayValue(DefaultSellValues values) {
        // Expects a date and a time split by one space, with hour and minute split by a colon. For
        // example, "D 14:30" gives "D", "14" and "30", and each is selected by key.
        String startsDateStr = values.getStarts();
        if(startsDateStr == null || startsDateStr.isEmpty()) {
            return;
        }

        String[] dateTime = startsDateStr.split(" ");
        String date = dateTime[0];
        setDelayValue(dateDelay, date);

        String[] timeParts = dateTime[1].split(":");
        String hour = timeParts[0];
        setDelayValue(hours, hour);

        String minute = timeParts[1];
        setDelayValue(minutes, minute);
    }

    /** input the date/time string value into spinner under section DELAY */
    private void setDelayValue(Spinner spinner, String value) {
        // The tag is set only by initDateSpinner, so a spinner never filled from server data is
        // left alone. getPosition looks the value up among the adapter's keys.
        Map<String, String> dateMap = (Map<String, String>) spinner.getTag();
        if(dateMap != null) {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
            int position = adapter.getPosition(value);
            spinner.setSelection(position);
        }
    }

    /**
     * Reverse lookup from label to key. It returns the first match in iteration order, or null
     * when no label equals the value.
     */
    private String getKeyPosition(Map<String, String> dateMap, String value) {
        Set<String> keys = dateMap.keySet();
        for(String key : keys) {
            String currentVal = dateMap.get(key);
            if(currentVal.equals(value)) {
                return key;
            }
        }

        return null;
    }

    /**
     * The first URL is also shown as the main photo. Each URL goes into the photo button with the
     * same index.
     */
    private void showImages(String[] urls) {
        if(urls == null) {
            return;
        }

        int length = urls.length;
        if(length > 0) {
            String imageUrl = urls[0];
            showUrlImage(imageUrl, mainPhoto);

            mainPhotoLabel.setVisibility(View.GONE);
        }

        for(int i = 0; i < length; i++) {
            String imageUrl = urls[i];
            ImageView imageView = photoBtns.get(i);
            showUrlImage(imageUrl, imageView);
        }
    }

    /**
     * A relative name is expanded through createDetailsImageUrl, and an empty string leaves the
     * view unchanged. The URL tag is set and the path tag cleared. upload() later looks up the
     * cached file by this same URL.
     */
    private void showUrlImage(String url, ImageView imageView) {
        if (url.length() > 0) {
            boolean urlIsAbsolute = url.startsWith("http://");
            if (!urlIsAbsolute) {
                url = RequestUtils.getInstance().createDetailsImageUrl(url);
            }

            imageView.setTag(URL_TAG, url);
            imageView.setTag(PHOTO_PATH_TAG, null);
            ImageLoader.getInstance().displayImage(url, imageView);
        }
    }

    /**
     * Turns the main photo area and all six buttons on or off together.
     */
    private void setImagesEditable(boolean state) {
        photoLayout.setEnabled(state);
        for(View photoBtn : photoBtns) {
            photoBtn.setEnabled(state);
        }
    }

    /**
     * The keyboard is hidden through the window token of the given field's window.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** rejects a second decimal separator */
    private class CommaInputListener implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String input = source.toString();
            String existing = dest.toString();
            boolean separatorExists = existing.contains(",") || existing.contains(".");
            // Returning "" drops the inserted text and null accepts it unchanged. For example,
            // with "12,5" already entered, typing "," is dropped and typing "7" is kept.
            boolean charMustBeRemoved = separatorExists && (input.contains(",") || input.contains("."));
            if (charMustBeRemoved) {
                return "";
            }
            return null;
        }
    }

    /**
     * Resetting the mode to SELL_ITEM_MODE makes the next defaults load treat the form as a new
     * item.
     */
    private void clearData() {
        // userId stays null until the next setUserInfo. A null sellItemId makes the next submit
        // post a new item unless the defaults supply an id.
        sellItemId = null;
        aucType = null;
        userId = null;
        mode = RequestUtils.SELL_ITEM_MODE;
    }

    /** set the views to the base state */
    private void clearViews() {
        // The scroll goes back to the top first. showAucType then uses the current aucType, where
        // null means auction.
        View scroll = getView();
        if(scroll != null) {
            scroll.scrollTo(0, 0);
        }

        showAucType();

        clearMainPhoto();
        clearPhotoButtons();
        setImagesEditable(true);
        delay.check(R.id.immediately);
        showDelaySection(false);

        firstCat.setEnabled(true);
        secCat.setEnabled(true);
        // "0" is the no-category value that isCategoryValid rejects.
        selectedCat.setText("0");
        selectedCat.setError(null);
        secSelectedCat.setText("0");
        secSelectedCat.setError(null);
        title.setText("");
        title.setEnabled(true);
        title.setError(null);
        artikelNr.setText("");
        artikelNr.setEnabled(true);
        durationSpn.setSelection(0);
        durationSpn.setEnabled(true);
        // Selecting position 0 and then attaching a fresh adapter leaves the placeholder entry
        // shown.
        initDuration(durationSpn, durationMap);
        itemStates.setSelection(0);
        itemStates.setEnabled(true);
        initSpinner(itemStates, statesMap);
        diffSt.setChecked(false);
        diffSt.setEnabled(true);

        // payment
        setLayoutEditable(paymentLayout, true);
        paymentCaption.setError(null);
        paymentInCash.setChecked(false);
        cashOnDelivery.setChecked(false);
        paypal.setChecked(false);
        check.setChecked(false);
        inDescription.setChecked(false);
        paymentInAdvance.setChecked(false);
        transfer.setChecked(false);

        markedFont.setChecked(false);
        markedFont.setEnabled(true);
        markedText.setChecked(false);
        markedText.setEnabled(true);
        topCat.setChecked(false);
        topCat.setEnabled(true);
        gallery.setChecked(false);
        gallery.setEnabled(true);
        onMainPage.setChecked(false);
        onMainPage.setEnabled(true);
        minBid.setText("");
        minBid.setError(null);
        minBid.setEnabled(true);
        itemsNum.setText("");
        itemsNum.setError(null);
        itemsNum.setEnabled(true);
        buynow.setText("");
        buynow.setError(null);
        buynow.setEnabled(true);
        buynowOptional.setVisibility(View.VISIBLE);
        basePrice.setText("");
        basePrice.setError(null);
        // Ticking the box fires its listener, which empties and disables the base price field.
        disableBasePrice.setChecked(true);
        haggle.check(R.id.haggle_no);
        setLayoutEditable(haggle, true);
        description.setText("");
        description.setEnabled(true);
        description.setError(null);

        // The additional description stays hidden until setEditable finds the server allows it.
        addDescrLayout.setVisibility(View.GONE);
        addDescription.setText("");
        addDescription.setError(null);
        shippingCost.setText("");
        shippingCost.setEnabled(true);
        shippingCost.setError(null);
        setLayoutEditable(international, true);

        reservePrice.setSelection(0);
        reservePrice.setEnabled(true);

        location.setText("");
        location.setEnabled(true);
        location_zip.setText("");
        location_zip.setEnabled(true);
        hideCounter.setChecked(false);
        hideCounter.setEnabled(true);
    }

    /**
     * Shows the default image and its label again, and clears both tags so the main photo counts
     * as empty.
     */
    private void clearMainPhoto() {
        mainPhoto.setImageResource(R.drawable.default_image);
        mainPhoto.setTag(PHOTO_PATH_TAG, null);
        mainPhoto.setTag(URL_TAG, null);
        mainPhotoLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Only direct children change, which covers the buttons inside a radio group.
     */
    private void setLayoutEditable(ViewGroup layout, boolean state) {
        int count = layout.getChildCount();
        for(int i = 0; i < count; i++) {
            View childAt = layout.getChildAt(i);
            childAt.setEnabled(state);
        }
    }

    private void clearPhotoButtons() {
        for(ImageView photoBtn : photoBtns) {
            clearPhotoButton(photoBtn);
        }
    }

    /**
     * Shows the empty-button image and clears both tags, which marks the button empty for
     * getFirstEmpty.
     */
    private void clearPhotoButton(ImageView photoBtn) {
        photoBtn.setImageResource(R.drawable.btn_photo);
        photoBtn.setTag(PHOTO_PATH_TAG, null);
        photoBtn.setTag(URL_TAG, null);
    }
}
