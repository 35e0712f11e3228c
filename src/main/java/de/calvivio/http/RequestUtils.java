/*
 * Builds the server URLs and form bodies the app uses, and sends requests through one
 * AsyncHttpClient held by a lazily created singleton. The constructor sets the user agent, allows
 * circular redirects and seeds the cookie store with default cookies, so later requests carry them
 * along with any session cookies. Most methods either return a URL string for a caller to load, or
 * issue a GET or POST and pass the reply to a caller-supplied handler. For items, uploadItem posts
 * a preview form to a URL such as createUploadUrl gives, and confirmUploadItem posts a ready body
 * such as createUploadConfirm builds; both choose their content by the same mode constants.
 */
package de.calvivio.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.calvivio.EGunApplication;
import de.calvivio.model.SellItem;
import de.calvivio.model.UserStatus;
import de.calvivio.utils.GsonUtils;
import de.calvivio.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class RequestUtils {
	/**
	 * Raw cookie header strings that setCookies parses at construction; each may carry attributes
	 * such as path or httponly. They are added by an instance initializer on an anonymous HashSet
	 * subclass, so their iteration order is unspecified.
	 */
	private static final Set<String> DEFAULT_COOKIE = new HashSet<String>() {
		{
			add("ServerID=1024; path=/");
			add("eGunSettings=a:1:{s:3:SSL;b:0;};httponly");
		}
	};
	/**
	 * The first %s takes the app version and the second the build number, both supplied by
	 * createUserAgent.
	 */
	private static final String USER_AGENT_FORMAT = "eGun-App/%s (Android) build no. %s";
	/**
	 * Every path constant below is concatenated onto this root unchanged. The system property
	 * calvivio.server points the app at another server, e.g. the stand-in of stubs/market.
	 */
	public static final String SERVER_ROOT = System.getProperty("calvivio.server", "https://m.calvivio.de/market/");
	/* Content types */
	public static final String HTML_MIME_TYPE = "text/html; charset=utf-8";

	/**
	 * Upload modes switched on by createUploadUrl, createUploadConfirm, uploadItem and
	 * createSellFormPostData; createUploadUrl and createUploadConfirm return null for any value
	 * not listed here.
	 */
	public static final int SELL_ITEM_MODE = 0;
	public static final int EDIT_ITEM_MODE = 1;
	public static final int RESELL_ITEM_MODE = 2;
	public static final int ADD_DESCRIPTION_MODE = 3;
	public static final int COPY_ITEM_MODE = 4;

	/* Item modes */
	public static final String NEW_MODE = "new";
	/**
	 * List mode strings; createModeItemsUrl sends whatever string it is given as the mode
	 * parameter.
	 */
	public static final String GALLERY_MODE = "gal";
	public static final String LAST_MODE = "last";
	public static final String ONE_EURO_MODE = "one";
	public static final String HIGH_MODE = "high";

	/* Pages */
	static final String SERVER_MAIN_PAGE = "/login_menu.php";
	public static final String CATEGORIES_URL = "/static/catData.js";

	/**
	 * The %s is filled with the stored session id by createUserActionsUrl.
	 */
	static final String USER_ACTIONS_URL = "/user_activeauctions.php?PHPSESSID=%s";
	static final String SESSION_REFRESH_URL = "/sess-refresh.php";

	/**
	 * Joined with SERVER_ROOT once, when the class initialises, like AUC_ITEM_DETAILS_FORMAT and
	 * ADVANCED_SEARCH; the other path constants are joined to the root only when a URL is built.
	 */
	public static final String AUCTION_TYPE_URL = SERVER_ROOT + "/sell_select.php";

	public static final String GET_USER = "/comm/user.php";
	public static final String AUC_TYPE_PARAM = "format=";
	public static final int AUC_TYPE_AUCTION = 1;
	public static final int AUC_TYPE_BUYNOW = 2;

	public static final String SELL_ITEM = "/sell.php";
	public static final String EDIT_ITEM_URL = "/user_edit_item.php";
	public static final String APPEND_DESCRIPTION_URL = "/user_item_descr.php?id=";

	public static final String SELL_CONFIG_URL = "/static/sell.cfg.js";

	/**
	 * Uses t=js2, whereas the list and detail queries built below send t=js;
	 * createDefaultValuesUrl fills in an Integer id.
	 */
	static final String ITEM_INFO_BY_ID = "/comm/item.php?id=%s&t=js2";
	static final String ITEM_INFO_BY_AUC_TYPE = "/comm/item.php?auction_type=%s";
	static final String AUC_ITEM_DETAILS_FORMAT = SERVER_ROOT + "/item.php?id=%s";
	static final String AUC_ITEM_DETAILS = "/item.php";

	static final String SELLER_FEEDBACKS_PAGE = "/user_feedbacks.php?nick=%S";
	static final String CONTACT_SELLER = "/contact.php?auction_id=%s";
	static final String MAKE_BID_PAGE = "/bid.php?id=%s";
	static final String BUY_PAGE = "/buy.php?id=%s&qty=1";
	static final String HAGGLE = "/haggle.php?a=%s";
	static final String ADD_WATCH_LIST_PAGE = "/add_watchlist.php?id=%s";
	public static final String ADVANCED_SEARCH = SERVER_ROOT + "/search.php";
	static final String SEARCH = "/search.php";
	static final String REPORT_ON_SELLER_PAGE = "/violation.php?id=%s";

	/**
	 * The %s takes the item id; this is the whole confirm body for a resell.
	 */
	static final String CONFIRM_RESELL_POST_DATA = "action=submit&id=%s";
	static final String SERVER_UPLOADED_IMAGE_ROOT = "/uploaded";
	/**
	 * Image endpoint that createAucItemImageUrl queries with t=img and a 160 by 160 size.
	 */
	static final String SERVER_ITEM_IMAGE_STORE_ROOT = "/aucImage.php";
	/**
	 * Ends in "id=". Sell and copy send it exactly as written, while edit and add description
	 * append the id and a jsonAuc payload.
	 */
	static final String CONFIRM_REQUEST_POST_DATA = "action=submit&id=";
	static final String EDIT_CONFIRM_REQUEST_POST_DATA = "action=submit&id=";

	public static final String SERVER_LOGIN = "/user_login.php";
	static final String SERVER_LOGOUT = "/logout.php?t=js";
	public static final String ITEMS_LIST = "/list_items.php";
	static final String SERVER_HELP = "/help.php";
	/**
	 * Sent as the topic parameter of the URL from getHelpAddress.
	 */
	static final String SERVER_DEFAULT_HELP_PAGE = "Kontakt";

	/**
	 * Created on the first getInstance call and reused, so all callers share one client and one
	 * cookie store.
	 */
	private static RequestUtils instance;

	private final AsyncHttpClient httpClient;

	public static RequestUtils getInstance() {
		if (instance == null) {
			instance = new RequestUtils();
		}

		return instance;
	}

	private RequestUtils() {
		// Arguments: no fix for NoHttpResponseException, port 80 for http and port 443 for https.
		this.httpClient = new AsyncHttpClient(false, 80, 443);
		this.httpClient.setUserAgent(createUserAgent());
		// Lets the client follow redirect chains that revisit a URL instead of aborting them with
		// a circular-redirect error.
		this.httpClient.getHttpClient().getParams()
				.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		// Must run after the client exists, because it reads the client's HttpContext to find or
		// create the cookie store.
		setDefaultCookies();
	}

	public String createUserAgent() {
		// The build number is a fixed instant formatted as a yyyy-MM-dd date in UTC, so every
		// device gets the same string whatever its time zone; the version 2.2 and that date fill
		// USER_AGENT_FORMAT.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String buildNumber = dateFormat.format(1579191134989L);
		return String.format(USER_AGENT_FORMAT, "2.2", buildNumber);
	}

	private void setDefaultCookies() {
		setCookies(DEFAULT_COOKIE);
	}

	public void setCookies(Set<String> cookies) {
		// HttpCookie.parse can return several cookies for one header string, and it throws
		// IllegalArgumentException for a string it cannot parse.
		List<HttpCookie> cookieObjects = new ArrayList<HttpCookie>();
		for (String cookie : cookies) {
			cookieObjects.addAll(HttpCookie.parse(cookie));
		}

		HttpContext httpContext = httpClient.getHttpContext();
		CookieStore cookieStore = (CookieStore)
				httpContext.getAttribute(ClientContext.COOKIE_STORE);
		// The first call creates a PersistentCookieStore on the application context and stores it
		// in the client's context, so later calls and all requests use that same store.
		if (cookieStore == null) {
			cookieStore = new PersistentCookieStore(EGunApplication.getInstance());
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}

		for (HttpCookie cookie : cookieObjects) {
			// Only the name, value, path and domain are copied over; other parsed attributes such
			// as httponly or max-age are not carried into the stored cookie.
			BasicClientCookie basicCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
			basicCookie.setPath(cookie.getPath());
			// A cookie without a domain attribute belongs to the server's host; the store sends no
			// cookie whose domain is null.
			basicCookie.setDomain(cookie.getDomain() != null ? cookie.getDomain() : Uri.parse(SERVER_ROOT).getHost());
			cookieStore.addCookie(basicCookie);
		}
	}

	public void login(Context context, String login, String password, TextHttpResponseHandler handler)
			throws UnsupportedEncodingException {
		HttpEntity params = createLoginData(login, password);
		// Sends action, usernick and password as a urlencoded form; the handler receives the raw
		// text reply.
		httpClient.post(context, SERVER_ROOT + SERVER_LOGIN, params, "application/x-www-form-urlencoded", handler);
	}

	private HttpEntity createLoginData(String login, String password) throws UnsupportedEncodingException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "login"));
		params.add(new BasicNameValuePair("usernick", login));
		params.add(new BasicNameValuePair("password", password));

		// Without a charset argument UrlEncodedFormEntity encodes the values as ISO-8859-1.
		return new UrlEncodedFormEntity(params);
	}

	public String createUserActionsUrl(Context context) {
		// The session id is inserted unencoded; an empty stored session gives a URL ending in
		// PHPSESSID=.
		return SERVER_ROOT + String.format(USER_ACTIONS_URL, PrefUtils.getSession(context));
	}

	public void getDetailsById(Context context, String aucId, AucDetailsHandler handler) {
		Log.d("egun", "auktion id: " + aucId);
		// The query carries id and t=js from createGetItemDetails, the same pair that
		// createDetailsUrl writes into a string, so both address the same resource.
		httpClient.get(context, SERVER_ROOT + AUC_ITEM_DETAILS, createGetItemDetails(aucId), handler);
	}


	public String createDetailsUrl(String aucId) {
		// Example: aucId "123" gives SERVER_ROOT + "/item.php?" followed by a query holding id=123
		// and t=js.
		return SERVER_ROOT + AUC_ITEM_DETAILS + "?" + createGetItemDetails(aucId);
	}

	public void getDetailsByUrl(Context context, String aucDetails, AucDetailsHandler handler) {
		httpClient.get(context, aucDetails, handler);
	}

	/**
	 * Unlike createDetailsUrl, no t parameter is added, so this is the plain item page address.
	 */
	public String createAucItemDetails(String id) {
		return String.format(AUC_ITEM_DETAILS_FORMAT, id);
	}

	public void logout(Context context, InternetDownloadHandler handler) {
		httpClient.get(context, SERVER_ROOT + SERVER_LOGOUT, handler);
	}

	public String createSearchUrl(String queryText) {
		// Replaces ä, ö, ü, ß and spaces with Latin-1 percent codes before the text becomes the
		// query parameter; for example "Müller Gun" becomes "M%FCller%20Gun". Upper-case umlauts
		// are left unchanged.
		String encodeQuery = queryText.replaceAll("ä", "%E4");
		encodeQuery = encodeQuery.replaceAll("ö", "%F6");
		encodeQuery = encodeQuery.replaceAll("ü", "%FC");
		encodeQuery = encodeQuery.replaceAll("ß", "%DF");
		encodeQuery = encodeQuery.replaceAll(" ", "%20");

		return createItemsListUrl(createSearchParam(encodeQuery));
	}

	public void asyncDownload(String url, InternetDownloadHandler handler) {
		httpClient.get(url, handler);
	}

	public void refreshSession(Context context) {
		// With an empty stored session no request is made; otherwise the reply to the refresh is
		// not examined.
		if (PrefUtils.getSession(context).isEmpty()) {
			return;
		}

		httpClient.get(SERVER_ROOT + SESSION_REFRESH_URL, new TextHttpResponseHandler());
	}

	public void checkAucType(GsonHandler<UserStatus> handler) {
		asyncDownload(SERVER_ROOT + GET_USER, handler);
	}

	public void getAucItems(String aucOrBuynowUrl, AucItemsHandler handler) {
		httpClient.get(aucOrBuynowUrl, handler);
	}

	public String createCatItemsUrl(Integer catId) {
		RequestParams params = new RequestParams();
		// A null catId becomes the text "null" through String.valueOf.
		params.add("cat", String.valueOf(catId));
		params.add("t", "js");
		return createItemsListUrl(params);
	}

	public String createModeItemsUrl(String mode) {
		RequestParams params = new RequestParams();
		params.add("mode", mode);
		params.add("t", "js");
		return createItemsListUrl(params);
	}

	public String createSellerItemsUrl(String sellerNick) {
		// The nick is percent-encoded here before it is added to the list parameters.
		String encNick = Uri.encode (sellerNick);
		return createItemsListUrl(createSellerItemsParam(encNick));
	}

	private RequestParams createGetItemDetails(String aucId) {
		RequestParams params = new RequestParams();
		params.add("id", aucId);
		params.add("t", "js");
		return params;
	}

	private RequestParams createSearchParam(String queryText) {
		RequestParams params = new RequestParams();

		// Only the query value varies between searches; the other five parameters are fixed.
		params.add("mode",		"qry");
		params.add("plusdescr",	"off");
		params.add("wheremode",	"and");
		params.add("query",		queryText);
		params.add("quick",		"1");
		params.add("t",			"js");

		return params;
	}

	private RequestParams createSellerItemsParam(String sellerNick) {
		RequestParams params = new RequestParams();

		params.add("mode", "user");
		params.add("nick", sellerNick);
		params.add("t", "js");

		return params;
	}

	public String createDetailsImageUrl(String imagePath) {
		// imagePath is appended after "/uploaded/" exactly as given, without encoding.
		return SERVER_ROOT + SERVER_UPLOADED_IMAGE_ROOT + "/" + imagePath;
	}

	public String createItemsListUrl(RequestParams params) {
		// Shared by the category, mode, search and seller list builders; params.toString()
		// supplies the encoded query string.
		return SERVER_ROOT + ITEMS_LIST + "?" + params.toString();
	}

	public String createAucItemImageUrl(String id) {
		RequestParams params = new RequestParams();

		params.add("id", id);
		params.add("t", "img");
		params.add("w", "160");
		params.add("h", "160");

		return SERVER_ROOT + SERVER_ITEM_IMAGE_STORE_ROOT + "?" + params.toString();
	}

	public String getHelpAddress() {
		return String.format("%s%s?topic=%s", SERVER_ROOT, SERVER_HELP, SERVER_DEFAULT_HELP_PAGE);
	}

	public String createDefaultValuesUrl(Integer aucId) {
		// The Integer id is formatted with %s, so a null id gives id=null.
		return SERVER_ROOT + String.format(ITEM_INFO_BY_ID, aucId);
	}

	public void getUserInfoFromAucType(String aucType, ErrorHandler handler) {
		String url = SERVER_ROOT + String.format(ITEM_INFO_BY_AUC_TYPE, aucType);
		// The auction type is inserted into the query unencoded.
		httpClient.get(url, handler);
	}

	public void getUserInfoFromUrl(String sellInfoUrl,
								   ErrorHandler handler) {
		httpClient.get(sellInfoUrl, handler);
	}

	public void uploadImage(Context context, File image, InternetDownloadHandler handler, int order) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// A fixed boundary; the Content-Type passed to post is read from the built entity, so it
		// names this same boundary.
		builder.setBoundary("--eGunImageUploadBoundary--");

		// Example: order 2 sends the file as part image named 2.jpg, with text field n=2.
		builder.addBinaryBody("image", image, ContentType.create("image/jpeg"), order + ".jpg");
		builder.addTextBody("n", order+"");
		HttpEntity entity = builder.build();

		httpClient.post(context,
				SERVER_ROOT + "/comm/imgUpload.php",
				entity,
				entity.getContentType().getValue(),
				handler);
	}

	private HttpEntity createSellFormPostData(SellItem itemParams, int mode) throws UnsupportedEncodingException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// new and copied items are posted without any id fields
		boolean isNewItem = (mode == RequestUtils.COPY_ITEM_MODE) || (mode == RequestUtils.SELL_ITEM_MODE);
		// Edit, resell and add-description posts that have a non-empty id send old_quant=1
		// together with that id.
		if (!isNewItem && (itemParams.getId() != null) && (itemParams.getId().length() > 0)) {
			params.add(new BasicNameValuePair("old_quant", "1"));
			params.add(new BasicNameValuePair("id", itemParams.getId()));
		} else if (!isNewItem) {
			params.add(new BasicNameValuePair("id", "neu"));
			params.add(new BasicNameValuePair("id", ""));
		}

		// This first post always uses mode preview; the confirm body from createUploadConfirm
		// follows as a separate request.
		params.add(new BasicNameValuePair("mode", "preview"));
		params.add(new BasicNameValuePair("auction_type", itemParams.getAuction_type() + ""));
		params.add(new BasicNameValuePair("category", itemParams.getCategory()));
		if (itemParams.getCategory2() != null) {
			params.add(new BasicNameValuePair("category2", itemParams.getCategory2()));
		}
		params.add(new BasicNameValuePair("title", itemParams.getTitle()));
		params.add(new BasicNameValuePair("artnr", itemParams.getArtnr()));
		params.add(new BasicNameValuePair("duration", itemParams.getDuration() + ""));
		if (itemParams.getShippingCosts() != null) {
			params.add(new BasicNameValuePair("shipping_costs", itemParams.getShippingCosts() + ""));
		}
		params.add(new BasicNameValuePair("international", itemParams.getDelivery()));
		params.add(new BasicNameValuePair("zustand", itemParams.getZustand() + ""));

		params.add(new BasicNameValuePair("haggle", itemParams.getHaggle()));

		params.add(new BasicNameValuePair("diffst", itemParams.getDiffSt()));
		params.add(new BasicNameValuePair("delay", itemParams.getDelay()));
		// Start day, hour and minute are sent only for a delayed start, meaning a delay that is
		// set and not "0".
		if ((itemParams.getDelay() != null) && (!itemParams.getDelay().equals("0"))) {
			params.add(new BasicNameValuePair("starts_d", itemParams.getStartsd()));
			params.add(new BasicNameValuePair("starts_h", itemParams.getStartsh()));
			params.add(new BasicNameValuePair("starts_m", itemParams.getStartsm()));
		}
		if (itemParams.getBuynow() != null) {
			params.add(new BasicNameValuePair("buynow", itemParams.getBuynow() + ""));
		}
		// A minimum bid of zero or less is replaced by 1.0; for example 0.0f sends "1.0" and 2.5f
		// sends "2.5".
		if (itemParams.getMinimum_bid() > 0.0f) {
			params.add(new BasicNameValuePair("minimum_bid", itemParams.getMinimum_bid() + ""));
		} else {
			params.add(new BasicNameValuePair("minimum_bid", "1.0"));
		}
		String[] payments = itemParams.getPayments();
		// Empty payment entries are skipped; each remaining entry adds its own repeated payment
		// field.
		for (String pay : payments) {
			if (pay.length() > 0) {
				params.add(new BasicNameValuePair("payment[]=", pay));
			}
		}
		List<String> photos = itemParams.getPhotos();
		if (!photos.isEmpty()) {
			// Each photo string adds its own repeated images field, in list order.
			for (String photo : photos) {
				params.add(new BasicNameValuePair("images[]=", photo));
			}
		}
		params.add(new BasicNameValuePair("galerie", itemParams.getGalerie()));

		String descriptionAdd = itemParams.getDescription_add();
		// description_add is sent only when non-empty, whereas description below is always sent.
		if ((descriptionAdd != null) && (!descriptionAdd.isEmpty())) {
			params.add(new BasicNameValuePair("description_add", descriptionAdd));
		}

		params.add(new BasicNameValuePair("description", itemParams.getDescription()));
		params.add(new BasicNameValuePair("fett", itemParams.getFett()));
		params.add(new BasicNameValuePair("marker", itemParams.getMarker()));
		params.add(new BasicNameValuePair("topkat", itemParams.getTopkat()));
		params.add(new BasicNameValuePair("startseite", itemParams.getStartseite()));
		params.add(new BasicNameValuePair("reserve_price", itemParams.getReservePrice() + ""));
		params.add(new BasicNameValuePair("location_zip", itemParams.getLocation_zip()));
		params.add(new BasicNameValuePair("location", itemParams.getLocation()));
		params.add(new BasicNameValuePair("hide_counter", itemParams.getHideCounter()));
		// A missing quantity defaults to 1.
		Integer quantity = 1;
		if (itemParams.getQuantity() != null) {
			quantity = itemParams.getQuantity();
		}
		params.add(new BasicNameValuePair("quantity", quantity + ""));

		// getBasePrice must not be null. A non-empty base price sends basepriceNULL=0 plus the
		// value; an empty one sends only basepriceNULL=1.
		if (itemParams.getBasePrice().length() > 0) {
			params.add(new BasicNameValuePair("basepriceNULL", "0"));
			params.add(new BasicNameValuePair("baseprice", itemParams.getBasePrice()));
		} else {
			params.add(new BasicNameValuePair("basepriceNULL", "1"));
		}

		return new UrlEncodedFormEntity(params);
	}

	public String createSellItemSubmitData(SellItem params) {
		// Sets mode to preview on the caller's object before serialising it, so the change stays
		// after the call; passing the runtime class makes Gson include subclass fields.
		params.setMode("preview");
		return GsonUtils.getGson().toJson(params, params.getClass());
	}

	private String createSellItemUrl(Context context) {
		// Sell, copy and resell all post here; the session id goes into the query as stored.
		return SERVER_ROOT + SELL_ITEM + "?PHPSESSID=" + PrefUtils.getSession(context);
	}

	private String createEditItemUrl(Context context) {
		return SERVER_ROOT+ EDIT_ITEM_URL + "?PHPSESSID="+PrefUtils.getSession(context);
	}

	private String createAppendDescrURL(Context context, String id) {
		// The item id is appended unencoded right after id=, followed by the session id.
		return SERVER_ROOT + APPEND_DESCRIPTION_URL + id + "&PHPSESSID="+PrefUtils.getSession(context);
	}

	private HttpEntity createAppendDescrData(SellItem itemParams)
			throws UnsupportedEncodingException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only the fields an appended description needs; old_quant is empty here rather than "1",
		// and the key action takes the place of mode.
		params.add(new BasicNameValuePair("old_quant", ""));
		params.add(new BasicNameValuePair("id", itemParams.getId()));
		params.add(new BasicNameValuePair("action", "preview"));

		params.add(new BasicNameValuePair("international", itemParams.getDelivery()));

		params.add(new BasicNameValuePair("description_add", itemParams.getDescription_add()));
		params.add(new BasicNameValuePair("fett", itemParams.getFett()));
		params.add(new BasicNameValuePair("marker", itemParams.getMarker()));
		params.add(new BasicNameValuePair("topkat", itemParams.getTopkat()));
		params.add(new BasicNameValuePair("startseite", itemParams.getStartseite()));
		params.add(new BasicNameValuePair("galerie", itemParams.getGalerie()));

		return new UrlEncodedFormEntity(params);
	}

	/**
	 * The description is escaped by Gson, and the JSON is URL-encoded like the form's other values.
	 */
	private String createConfirmAppendDescrData(SellItem itemParams) throws UnsupportedEncodingException {
		// Returns action=submit&id=<id>&jsonAuc=<encoded JSON>; Gson writes a null description as
		// the literal null, and the other five values are placed between quotes as they are.
		return EDIT_CONFIRM_REQUEST_POST_DATA + itemParams.getId() + "&jsonAuc=" + URLEncoder.encode(String.format("{" +
				"\"description_add\":%s," +
				"\"fett\":\"%s\"," +
				"\"marker\":\"%s\"," +
				"\"topkat\":\"%s\"," +
				"\"startseite\":\"%s\"," +
				"\"galerie\":\"%s\"}",
				GsonUtils.getGson().toJson(itemParams.getDescription_add()),
				itemParams.getFett(),
				itemParams.getMarker(),
				itemParams.getTopkat(),
				itemParams.getStartseite(),
				itemParams.getGalerie()), "ISO-8859-1");
	}

	public String createUploadUrl(Context context, String itemId, int mode) {
		// Sell, copy and resell share the sell URL, add description targets the item's own
		// description URL and edit uses the edit URL; any other mode leaves url null.
		String url = null;

		switch (mode) {
			case SELL_ITEM_MODE:
			case COPY_ITEM_MODE:
			case RESELL_ITEM_MODE:
				url = createSellItemUrl(context);
				break;
			case ADD_DESCRIPTION_MODE:
				url = createAppendDescrURL(context, itemId);
				break;
			case EDIT_ITEM_MODE:
				url = createEditItemUrl(context);
				break;
		}

		return url;
	}

	public String createUploadConfirm(SellItem params, int mode) throws UnsupportedEncodingException {
		String postData = null;

		// Sell and copy send the bare prefix ending in id=. Edit sends the whole SellItem as
		// URL-encoded JSON after the id, setting its mode to preview as a side effect; for id "42"
		// the body begins "action=submit&id=42&jsonAuc=". Resell sends only the id, add
		// description sends the reduced JSON, and any other mode returns null.
		switch (mode) {

			case SELL_ITEM_MODE:
			case COPY_ITEM_MODE:
				postData = CONFIRM_REQUEST_POST_DATA;
				break;
			case EDIT_ITEM_MODE:
				postData = EDIT_CONFIRM_REQUEST_POST_DATA + params.getId() + "&jsonAuc=" +
						URLEncoder.encode(createSellItemSubmitData(params), "ISO-8859-1");
				break;
			case RESELL_ITEM_MODE:
				postData = String.format(CONFIRM_RESELL_POST_DATA, params.getId());
				break;
			case ADD_DESCRIPTION_MODE:
				postData = createConfirmAppendDescrData(params);
				break;
		}

		return postData;
	}

	public void uploadItem(Context context, SellItem itemParams, String url, InternetDownloadHandler handler, int mode)
			throws IOException {
		HttpEntity param;
		// Add description posts only the reduced field set; every other mode, including unknown
		// ones, posts the full sell form built for that mode.
		if (mode == RequestUtils.ADD_DESCRIPTION_MODE) {
			param = createAppendDescrData(itemParams);
		} else {
			param = createSellFormPostData(itemParams, mode);
		}

		httpClient.post(context, url, param, "application/x-www-form-urlencoded", handler);
	}

	public void confirmUploadItem(Context context, String url, String param, InternetDownloadHandler handler)
			throws UnsupportedEncodingException {
		// The param string is sent as already encoded; the content type given to post sets the
		// request header.
		StringEntity postParam = new StringEntity(param);
		httpClient.post(context, url, postParam, "application/x-www-form-urlencoded", handler);
	}

	public String createSellerFeedbacksUrl(String sellerNick) {
		return String.format(SERVER_ROOT + SELLER_FEEDBACKS_PAGE, sellerNick);
	}

	public String createMakeBidPageUrl(String id) {
		// These page builders format SERVER_ROOT plus a path template and insert the id unencoded;
		// for example, id "7" here gives a URL ending in "/bid.php?id=7".
		return String.format(SERVER_ROOT + MAKE_BID_PAGE, id);
	}

	public String createWatchPageUrl(String id) {
		return String.format(SERVER_ROOT + ADD_WATCH_LIST_PAGE, id);
	}

	public String createBuyPageUrl(String id) {
		return String.format(SERVER_ROOT + BUY_PAGE, id);
	}

	public String createHaggleUrl(String id) {
		return SERVER_ROOT + String.format(HAGGLE, id);
	}

	public String createSellerInfoPageUrl(String sellerInfoPage) {
		// sellerInfoPage is taken as a path and appended to the root unchanged.
		return SERVER_ROOT + sellerInfoPage;
	}

	public String createContactSellerPageUrl(String id) {
		return String.format(SERVER_ROOT + CONTACT_SELLER, id);
	}

	public String createReportOnSellerPageUrl(String id) {
		return String.format(SERVER_ROOT + REPORT_ON_SELLER_PAGE, id);
	}

	public String getMainPageAddress() {
		return SERVER_ROOT + SERVER_MAIN_PAGE;
	}

}
