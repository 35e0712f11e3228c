/*
 * Shows a sell item as a read-only preview using the inherited detail-screen helpers, with confirm
 * and cancel buttons added. showPreview stores the item's id, the confirm URL and the payload.
 * Confirm posts that payload and turns the reply into either an error dialog or a success dialog.
 * The kind of reply is decided by substring checks on the raw JSON. The success dialog's choices
 * then open the new item, the user's list, a copy or a new sale, using the stored id and clearing
 * it.
 */
package de.calvivio.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.calvivio.R;
import de.calvivio.http.InternetDownloadHandler;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionItem;
import de.calvivio.model.ErrorMsg;
import de.calvivio.model.Fees;
import de.calvivio.model.ResultError;
import de.calvivio.model.SellItem;
import de.calvivio.model.StringMsg;
import de.calvivio.model.SuccessMessage;
import de.calvivio.model.UploadResponse;
import de.calvivio.utils.DateUtils;
import de.calvivio.utils.GsonUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;

public class PreviewFragment extends DetailsFragment{

	/**
	 * These values are both the positions in the success dialog's list and the cases in
	 * selectPage. createSuccessDialog must add the entries in this 0 to 3 order.
	 */
	private static final int VIEW_ITEM = 0;
	private static final int ITEMS_LIST = 1;
	private static final int COPY_ITEM = 2;
	private static final int SELL_NEW_ITEM = 3;

	private Dialog successDialog;
	private String sellItemId;
	private String confirmData;
	private String url;
	/**
	 * Static, and filled from resources in onCreate. createFeesView formats every amount with it,
	 * so onCreate must run before any fees are shown.
	 */
	private static String PRICE_FORMAT;
	private Button confirm;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PRICE_FORMAT = host.getString(R.string.price_format);
		// The dialog is built once and reused, with its title replaced on each success.
		successDialog = createSuccessDialog();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
        View confirmBtns = root.findViewById(R.id.confirm_btns);
        confirmBtns.setVisibility(View.VISIBLE);
        confirm = (Button) confirmBtns.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        confirmBtns.findViewById(R.id.cancel).setOnClickListener(this);
		return root;
	}

	public void showPreview(final SellItem item,
			Fees[] fees, String url, String confirmData) {
		sellItemId = item.getId();
		this.confirmData = confirmData;
		this.url = url;
		// Cleared on every preview so that fee rows from an earlier preview do not pile up.
		feesTable.removeAllViews();
		item.setId("Neu");
		showConfirm();
		hideSeller();
		hideBtns();
		showTitle(item);
		showDescription(item);
		showPhotos(item);
		showPrices(item);
		setDates(item);
		showItemsLeft(item);
		showBuyInfo(item);
		showEWB(item);
		showAddress(item, null);
		showFees(fees);
	}

	private void showConfirm(){
		String actionStr;
		// A null id means a new item, which gets the submit label. An existing id gets the edit
		// label.
		if(sellItemId == null){
			actionStr = host.getString(R.string.submit);
		}else{
			actionStr = host.getString(R.string.edit_submit);
		}
		confirm.setText(actionStr);
	}

    private void showDescription(SellItem item) {
    	String descr = item.getDescription();
    	String descr_add = item.getDescription_add();
    	// The added text is placed into HTML, so line breaks become tags. For example, "a\nb"
    	// becomes "a<br>b".
    	if(descr_add != null && !descr_add.isEmpty()){
    		descr_add = descr_add.replaceAll("\n", "<br>");
    		descr = descr + host.getString(R.string.add_descr_html, descr_add);
    	}
        showBtn(R.id.show_description, descr);
    }

    private void showPhotos(SellItem item){
    	showUploadedPhotos(item.getPhotos());
    }

	@SuppressLint("SimpleDateFormat")
	private void setDates(final SellItem item) {
        final long start;
		// The start is the item's delayed start date or, if there is none, the current time. The
		// end is the start plus the whole days of the duration: a 7-day duration gives start + 7 *
		// MILLISEC_IN_DAY.
		if(item.hasDelay()){
			start = item.getStartDate();
		}else{
			start = Calendar.getInstance().getTimeInMillis();
		}
        long duration = item.getDuration().longValue() * DateUtils.MILLISEC_IN_DAY;
        long end = start + duration;
        showDates(duration, end);
    }

	@SuppressLint("SimpleDateFormat")
	protected void showDates(long duration, long end) {
	    Context context = getActivity();
        // The time-left text comes from the whole duration, not from the time between now and the
        // end.
        String timeLeft = DateUtils.getTimeLeft(duration);
        setParamValue(R.id.min_bid_fees, timeLeft);

        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.auction_ends_date_format));
        String auctionEnds = sdf.format(end);
        setParamValue(R.id.auction_end_date, auctionEnds);
	}

    private void showFees(final Fees[] fees) {
        // When fees are null or empty, the table is hidden. Otherwise a total row follows the
        // items: fees of 0.50 and 1.20 add a "Summe Gebühren" row of 1.70.
        if (fees != null && fees.length != 0) {
            feesTable.setVisibility(View.VISIBLE);
            float sum = 0;
            for (Fees f : fees) {
                View view = createFeesView(f);
                feesTable.addView(view);
                sum += f.getVal();
            }
            View view = createFeesView(new Fees("Summe Gebühren",sum));
            feesTable.addView(view);
        } else {
            feesTable.setVisibility(View.GONE);
        }
    }

    private View createFeesView(final Fees f) {
        View view = View.inflate(host, R.layout.details_param_item, null);
        final TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(f.getDescr());
        final TextView value = (TextView) view.findViewById(R.id.value);
        value.setText(String.format(PRICE_FORMAT, f.getVal()));
        return view;
    }

	@Override
    public void onClick(View view) {
		switch (view.getId()) {
	        case R.id.confirm:
	        	confirm();
	        	break;
	        case R.id.cancel:
	        	finish();
	        	break;
	        default:
        	    super.onClick(view);
		}
	}

	private void finish(){
		// Cancel, any server error and a successful upload all leave the preview by popping the
		// back stack at once.
		host.getFragmentManager().popBackStackImmediate();
	}

	private void confirm(){
		try {
			uploadConfirmData();
		} catch (UnsupportedEncodingException e) {
			final String errorMsg = host.getString(R.string.encoding_error);
			Toast.makeText(host, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void uploadConfirmData() throws UnsupportedEncodingException {
		RequestUtils instance = RequestUtils.getInstance();
		String waiting_please = host.getString(R.string.waiting_please);
		// onFinish dismisses the dialog after success or failure.
		final ProgressDialog waiting = ProgressDialog.show(host, null, waiting_please);
		instance.confirmUploadItem(host, url, confirmData, new InternetDownloadHandler(host){
			@Override
			public void onFinish() {
				waiting.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage,
					Throwable throwable) {
				String fail = host.getString(R.string.can_not_upload_on_server);
				showDialog(fail);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// Errors are recognised by the "errors" key appearing anywhere in the text. The
				// reply is parsed as structured ErrorMsg first, and as a plain list of strings if
				// that throws a JSON syntax error. Each message ends with a line break: ["a","b"]
				// becomes "a\nb\n".
				if(response.contains("\"errors\"")){
					ErrorMsg errors = null;
					StringMsg errStr = null;
					try {
						errors = GsonUtils.getGson().fromJson(response, ErrorMsg.class);
					} catch (JsonSyntaxException e) {
						errStr = GsonUtils.getGson().fromJson(response, StringMsg.class);
					}
					String resultStr = "";
					if(errors != null){
						for(ResultError err: errors.getErrors()){
							resultStr += err.errorMessage+"\n";
						}
					}else{
						for(String err: errStr.getErrors()){
							resultStr += err+"\n";
						}
					}
					showDialog(resultStr);
					finish();
					return;
				}else{
					String msg = null;
					final Gson gson = GsonUtils.getGson();
					if(response.contains("\"href\":\"item.php?id=")){
						// lastIndexOf picks the last link, and 20 is the length of the searched
						// prefix. For example, ..."href":"item.php?id=123"... gives "123", up to
						// the next quote.
						final int downloadIdIndex = response.lastIndexOf("\"href\":\"item.php?id=");
						final String idTmp = response.substring(downloadIdIndex+20);
						final String id = idTmp.substring(0, idTmp.indexOf('"'));
						sellItemId = id;
						UploadResponse uploadResponse = gson.fromJson(response, UploadResponse.class);
						if(uploadResponse.getMessage() != null && !uploadResponse.getMessage().isEmpty()){
							msg = uploadResponse.getMessage();
						}
					}else if(response.contains("\"msg\":")){
						SuccessMessage successMessage = gson.fromJson(response, SuccessMessage.class);
						// The message is HTML and is reduced to plain text for the dialog.
						msg = Html.fromHtml(successMessage.getMsg()).toString();
					}else{
						// Any other reply is read as the item itself, and its id is kept for the
						// dialog's choices.
						AuctionItem item = GsonUtils.getGson().fromJson(response, AuctionItem.class);
						sellItemId = item.getId();
					}
					// If the reply carried no message, the standard success text is used.
					if(msg == null){
						msg = host.getString(R.string.create_sell_item_success);
					}
					msg = Html.fromHtml(msg).toString();
					// The success dialog is shown before the preview is popped and host is told
					// that the upload succeeded.
					showSuccessDialog(msg);
					finish();
					host.showSuccessUpload();
				}
			}
		});

	}

	private void showDialog(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host);
		dialogBuilder.setMessage(message);
        // The OK button only closes the dialog and changes nothing else.
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
	}

	private void showSuccessDialog(String msg) {
		successDialog.setTitle(msg);
		successDialog.show();
	}

    private Dialog createSuccessDialog() {
    	List<String> itemsList = new ArrayList<String>();
		// Inserting at indexes 0 to 3 in increasing order is the same as appending. This keeps
		// each entry at the position its constant names.
		itemsList.add(VIEW_ITEM, host.getString(R.string.view_page));
        itemsList.add(ITEMS_LIST, host.getString(R.string.items_action_list));
        itemsList.add(COPY_ITEM, host.getString(R.string.copy_item));
        itemsList.add(SELL_NEW_ITEM, host.getString(R.string.sell_item));
    	CharSequence[] items =
    		itemsList.toArray(new CharSequence[itemsList.size()]);

    	AlertDialog.Builder builder = new AlertDialog.Builder(host);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int item) {
    	        	   selectPage(item);
    	           }
    	    });
        return builder.create();
    }

    private void selectPage(int pageToShow){
    	// The id is used once and then cleared. A confirm answered with a message alone leaves a
    	// new item without an id; the server then answers its copy as it answers an unknown item.
    	final String id = sellItemId;
    	sellItemId = null;
    	// There is no default, so a position outside the four constants does nothing except clear
    	// the id.
    	switch (pageToShow) {
            case VIEW_ITEM:
            	host.showDetailsFromId(id);
            	break;
            case ITEMS_LIST:
            	host.showUserActions();
            	break;
            case SELL_NEW_ITEM:
            	host.showAuctionTypes();
            	break;
            case COPY_ITEM:
            	// A missing id is passed on as null. Otherwise the string is parsed, so "123"
            	// becomes 123.
            	host.showSellItem(id == null ? null : Integer.valueOf(id));
            	break;
    	}
    }


}
