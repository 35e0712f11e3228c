/*
 * Hosts every screen of the app as a tagged fragment in one container and switches between them by
 * hiding the current fragment and showing the next in a transaction pushed onto the back stack.
 * Each entry is named after the tag of the fragment it shows, so the name of the top entry is how
 * every method learns which screen is current. The bottom radio buttons, the public show and hide
 * methods called from fragments, and onBackPressed all read and change that stack. While started,
 * a Handler reposts a session refresh that runs its request off the main thread, and while
 * resumed, a local broadcast receiver listens for push registration and push messages.
 */
package de.calvivio.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import de.calvivio.R;
import de.calvivio.http.RequestUtils;
import de.calvivio.model.AuctionDetailsResponse;
import de.calvivio.model.Fees;
import de.calvivio.model.SellItem;
import de.calvivio.model.ShoppingCategoriesList;
import de.calvivio.model.ShoppingCategory;
import de.calvivio.push.NotificationUtils;
import de.calvivio.utils.PrefUtils;
import de.calvivio.utils.ResUtils;

import java.io.IOException;

public class MainActivity extends Activity {
    /**
     * True from onStart until onSaveInstanceState; showFragment uses it to choose between commit
     * and commitAllowingStateLoss, because a plain commit after the state is saved throws
     * IllegalStateException.
     */
    private boolean activityIsRunning;
    /**
     * Created in onStart and set to null in onStop, so scheduleSessionRefresh may only run between
     * those two calls.
     */
    private Handler handler;
    /**
     * Identity of the current refresh chain; a finished request reposts only if its runnable is
     * still this object, which stops chains left over from an earlier start.
     */
    private RefreshSession refreshSession;
    /**
     * The screen switch bar, hidden while photos are shown and made visible again by hidePhotos.
     */
    private View selectScreenBtns;
    /**
     * Milliseconds, so two minutes; because the next post happens only after a request finishes,
     * this is the gap between the end of one refresh and the start of the next.
     */
    private static final int SESSION_REFRESH_PERIOD = 120000;
    /**
     * Each tag names one fragment added in initFragments and is also the name of the back-stack
     * entry pushed when that fragment is shown, which is what getSwitchedTag reads back.
     */
    private static final String LOGIN_FRAGMENT_TAG = "login";
    private static final String SUPPORT_FRAGMENT_TAG = "seller";
    private static final String SEARCH_FRAGMENT_TAG = "search";
    private static final String MAIN_PAGE_FRAGMENT_TAG = "main_page";
    private static final String MODE_ITEMS_FRAGMENT_TAG = "last_items";
    private static final String GET_CATEGORY_FRAGMENT_TAG = "get_category";
    private static final String DETAILS_FRAGMENT_TAG = "details";
    private static final String CATEGORIES_LIST_FRAGMENT_TAG = "shopping_categories";
    private static final String HOME_FRAGMENT_TAG = "home";
    private static final String PHOTOS_FRAGMENT_TAG = "photos";
    private static final String CATEGORY_ITEMS_FRAGMENT_TAG = "category_items";
    private static final String SELL_ITEM_FRAGMENT_TAG = "sell_item";
    private static final String ADVANCED_SEARCH_FRAGMENT_TAG = "advanced_search";
    private static final String MAIN_PAGE_SEARCH_FRAGMENT_TAG = "main_page_search";
    private static final String SHOW_AUCTION_TYPES_FRAGMENT_TAG = "auction_types";
    private static final String SELLER_ITEMS_FRAGMENT_TAG = "seller_items";
    private static final String PREVIEW_FRAGMENT_TAG = "preview";
    /**
     * Created in onCreate, registered for both actions in onResume and unregistered in onPause, so
     * broadcasts arrive only while the activity is resumed.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting one after content is
        // added throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_main);


        selectScreenBtns = findViewById(R.id.switch_layout);

        // initFragments must run before initSwitcher and before any showXxx call. Every lookup by
        // tag expects all fragments to be added and home to be on the back stack. A recreated
        // activity gets them, and the back stack, back from its saved state.
        if(savedInstanceState == null)
            initFragments();
        // The home button is checked before its listener is attached, so this does not trigger a
        // fragment switch.
        initSwitcher();
        initActionBar();

        // A single receiver handles both actions and tells them apart by the action string.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration completed
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");

                    // The application context outlives this activity; a missing message extra is
                    // shown as the text null.
                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };

        // display the firebase registration id
        displayFirebaseRegId();
    }


    /**
     * Only logs the stored registration id, which is null when nothing has been saved under regId
     * in the ah_firebase preferences.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.e("ContentValues", "Firebase reg id: " + regId);
    }

    @Override
    protected void onResume() {
        // The same receiver is registered twice with two filters; LocalBroadcastManager keeps both
        // registrations.
        super.onResume();
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());

    }

    @Override
    protected void onPause() {
        // Unregistering removes every filter registered for this receiver, so both registrations
        // from onResume end here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Each run starts one background request, and the chain continues only from onPostExecute, so
     * one chain never has two requests in flight.
     */
    private class RefreshSession implements Runnable{

        @Override
        public void run() {
            AsyncTask<Void, Void, Void> job = new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs on a worker thread and keeps a reference to this activity until the
                    // request returns.
                    RequestUtils.getInstance().refreshSession(MainActivity.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Posted on the main thread, and only while this chain is the current one:
                    // onStop drops it, and onStart begins a new one.
                    if(refreshSession == RefreshSession.this)
                        scheduleSessionRefresh();
                }
            };
            // AsyncTask.execute must be called on the main thread; run is posted through the
            // Handler made on that thread in onStart.
            job.execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restores the flag that onSaveInstanceState cleared, so commits after a restart use plain
        // commit again.
        activityIsRunning = true;
        // A new instance for each start lets a request begun before onStop recognise itself as
        // stale, because its runnable no longer equals refreshSession.
        refreshSession = new RefreshSession();
        handler = new Handler();
        // The first refresh comes one full period after start, not immediately.
        scheduleSessionRefresh();
    }

    /**
     * Needs both handler and refreshSession to be non-null; the identity check in onPostExecute
     * ensures this, because both are cleared together in onStop.
     */
    private void scheduleSessionRefresh(){
        handler.postDelayed(refreshSession, SESSION_REFRESH_PERIOD);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes only the pending post; a request already running finishes, but its onPostExecute
        // sees refreshSession cleared and does not reschedule.
        handler.removeCallbacks(refreshSession);
        handler = null;
        refreshSession = null;
    }

    /**
     * Listens for both events because onCheckedChanged fires only when the check state changes, so
     * tapping an already checked button reaches only onClick. A CompoundButton toggles before it
     * calls its click listener, so on a real change onCheckedChanged runs first and sets the flag
     * that makes onClick skip its duplicate work.
     */
    private class MenuListener implements RadioButton.OnCheckedChangeListener, View.OnClickListener{

        boolean onCheckedWasCalled;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Set on every change, including unchecking, and cleared at the end of the next
            // onClick.
            onCheckedWasCalled = true;
            // Unchecking a button produces a call with false, which is ignored.
            if(isChecked){
                if(buttonView.getId() == R.id.main_page){
                    // When login is required, the main page fragment is passed to the login screen
                    // as the caller to return to after login.
                    if(PrefUtils.isAuthenticationRequired(MainActivity.this)){
                        showLogin((AuthenticationFragment)getFragment(MAIN_PAGE_FRAGMENT_TAG));
                    } else {
                        showFragment(MAIN_PAGE_FRAGMENT_TAG);
                    }
                } else {
                    showFragment(getSwitchedFragment(buttonView.getId()));
                }
            }
        }

        @Override
        public void onClick(View v) {
            CompoundButton button = (CompoundButton) v;
            // Example: home is checked, the user opens details, then taps home again; the check
            // does not change, no onCheckedChanged arrives, and this branch shows home.
            if(button.isChecked() && !onCheckedWasCalled){
                if(v.getId() == R.id.main_page){
                    if(PrefUtils.isAuthenticationRequired(MainActivity.this)){
                        showLogin((AuthenticationFragment)getFragment(MAIN_PAGE_FRAGMENT_TAG));
                    } else {
                        showFragment(MAIN_PAGE_FRAGMENT_TAG);
                    }
                } else {
                    showFragment(getSwitchedFragment(v.getId()));
                }
            }
            // Reset on every click so the next tap is judged on its own.
            onCheckedWasCalled = false;
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();

        // Shows only a custom view, and the transparent background lets the overlay action bar sit
        // over the content.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initSwitcher() {

        // One listener instance serves all four buttons, so its flag is shared between them.
        MenuListener listener = new MenuListener();

        RadioButton home = (RadioButton)findViewById(R.id.home);
        home.setChecked(true);
        home.setOnCheckedChangeListener(listener);
        home.setOnClickListener(listener);

        RadioButton mainPage = (RadioButton)findViewById(R.id.main_page);
        mainPage.setOnCheckedChangeListener(listener);
        mainPage.setOnClickListener(listener);

        RadioButton search = (RadioButton)findViewById(R.id.search);
        search.setOnCheckedChangeListener(listener);
        search.setOnClickListener(listener);

        RadioButton support = (RadioButton)findViewById(R.id.support);
        support.setOnCheckedChangeListener(listener);
        support.setOnClickListener(listener);
    }

    /**
     * All screens are added hidden to R.id.root_layout in one transaction, so every later lookup
     * by tag finds an existing fragment instead of creating one.
     */
    private void initFragments() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        HomeFragment home =  new HomeFragment();
        transaction.add(R.id.root_layout, home, HOME_FRAGMENT_TAG);
        transaction.hide(home);

        MainPageFragment mainPage =  new MainPageFragment();
        transaction.add(R.id.root_layout, mainPage, MAIN_PAGE_FRAGMENT_TAG);
        transaction.hide(mainPage);

        CategoriesListFragment categoriesListFragment =  new CategoriesListFragment();
        transaction.add(R.id.root_layout, categoriesListFragment, CATEGORIES_LIST_FRAGMENT_TAG);
        transaction.hide(categoriesListFragment);

        GetCategoryFragment getCategoryFragment =  new GetCategoryFragment();
        transaction.add(R.id.root_layout, getCategoryFragment, GET_CATEGORY_FRAGMENT_TAG);
        transaction.hide(getCategoryFragment);

        SearchFragment searchFragment = new SearchFragment();
        transaction.add(R.id.root_layout, searchFragment, SEARCH_FRAGMENT_TAG);
        transaction.hide(searchFragment);

        DetailsFragment detailsFragment = new DetailsFragment();
        transaction.add(R.id.root_layout, detailsFragment, DETAILS_FRAGMENT_TAG);
        transaction.hide(detailsFragment);

        PhotosFragment photosFragment = new PhotosFragment();
        transaction.add(R.id.root_layout, photosFragment, PHOTOS_FRAGMENT_TAG);
        transaction.hide(photosFragment);

        SellerItemsFragment sellerItemsFragment = new SellerItemsFragment();
        transaction.add(R.id.root_layout, sellerItemsFragment, SELLER_ITEMS_FRAGMENT_TAG);
        transaction.hide(sellerItemsFragment);

        PreviewFragment previewFragment = new PreviewFragment();
        transaction.add(R.id.root_layout, previewFragment, PREVIEW_FRAGMENT_TAG);
        transaction.hide(previewFragment);

        SupportFragment supportFragment = new SupportFragment();
        transaction.add(R.id.root_layout, supportFragment, SUPPORT_FRAGMENT_TAG);
        transaction.hide(supportFragment);

        LoginFragment loginFragment = new LoginFragment();
        transaction.add(R.id.root_layout, loginFragment, LOGIN_FRAGMENT_TAG);
        transaction.hide(loginFragment);

        ModeItemsFragment modeItemsFragment = new ModeItemsFragment();
        transaction.add(R.id.root_layout, modeItemsFragment, MODE_ITEMS_FRAGMENT_TAG);
        transaction.hide(modeItemsFragment);

        CategoryItemsFragment categoryItemsFragment = new CategoryItemsFragment();
        transaction.add(R.id.root_layout, categoryItemsFragment, CATEGORY_ITEMS_FRAGMENT_TAG);
        transaction.hide(categoryItemsFragment);

        SellFormFragment sellItemFragment = new SellFormFragment();
        transaction.add(R.id.root_layout, sellItemFragment, SELL_ITEM_FRAGMENT_TAG);
        transaction.hide(sellItemFragment);

        AdvancedSearchFragment advancedSearchFragment = new AdvancedSearchFragment();
        transaction.add(R.id.root_layout, advancedSearchFragment, ADVANCED_SEARCH_FRAGMENT_TAG);
        transaction.hide(advancedSearchFragment);

        MainPageSearchFragment mainPageSearchFragment = new MainPageSearchFragment();
        transaction.add(R.id.root_layout, mainPageSearchFragment, MAIN_PAGE_SEARCH_FRAGMENT_TAG);
        transaction.hide(mainPageSearchFragment);

        AuctionChooseFragment auctionChooseFragment = new AuctionChooseFragment();
        transaction.add(R.id.root_layout, auctionChooseFragment, SHOW_AUCTION_TYPES_FRAGMENT_TAG);
        transaction.hide(auctionChooseFragment);

        // Commits are queued and run in order, so the show of home in setFirstFragment runs after
        // these adds.
        transaction.commit();

        setFirstFragment(home);
    }

    /**
     * Pushes the first entry, named after home's tag, so the stack is never empty; onBackPressed
     * finishes on home instead of popping this entry.
     */
    private void setFirstFragment(HeaderFragment fragment) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().show(fragment);
        transaction.addToBackStack(fragment.getTag());
        transaction.commit();
    }

    /**
     * Returns null after a toast when the resource cannot be read, so callers must handle a null
     * list.
     */
    public ShoppingCategoriesList readCategories(String resName){
        Log.d("egun", "categoryName: " + resName);

        ShoppingCategoriesList list = null;

        try {
            list = ResUtils.readCategories(this, resName);
        } catch (IOException e) {
            Log.e(getPackageName(), e.getMessage(), e);
            Toast.makeText(this, R.string.broken_apk_error_msg, Toast.LENGTH_LONG).show();
        }

        return list;

    }

    public void showMainPage(){
        showFragment(MAIN_PAGE_FRAGMENT_TAG);
    }

    public void showUserActions(){
        // The user actions are loaded into the main page before it becomes visible.
        MainPageFragment mainPageFragment = (MainPageFragment)getFragment(MAIN_PAGE_FRAGMENT_TAG);
        mainPageFragment.loadUserActions();
        showFragment(mainPageFragment);
    }

    /**
     * categoryViewId is passed unchanged to the form, which decides where the category is shown.
     */
    public void showSellItem(int categoryViewId, String category){
        SellFormFragment sellFormFragment = (SellFormFragment)getFragment(SELL_ITEM_FRAGMENT_TAG);
        sellFormFragment.showCategory(categoryViewId, category);
        showFragment(sellFormFragment);
    }
    /**
     * Sets the auction type on the form before showing it.
     */
    public void showSellFormWithAucType(int mode) {
        SellFormFragment sellFormFragment = (SellFormFragment)getFragment(SELL_ITEM_FRAGMENT_TAG);
        sellFormFragment.showAucType(mode);
        showFragment(sellFormFragment);
    }

    /**
     * Each of these wrappers only chooses the sell mode constant passed to showSellItem.
     */
    public void showSellItem(Integer aucId){
        showSellItem(aucId, RequestUtils.SELL_ITEM_MODE);
    }

    public void showCopySellItem(Integer aucId){
        showSellItem(aucId, RequestUtils.COPY_ITEM_MODE);
    }

    public void showEditSellItem(Integer aucId){
        showSellItem(aucId, RequestUtils.EDIT_ITEM_MODE);
    }

    public void showResellItem(Integer aucId){
        showSellItem(aucId, RequestUtils.RESELL_ITEM_MODE);
    }

    /**
     * mode is one of the sell modes of RequestUtils; downloadDefaultValues receives it unchanged.
     */
    public void showSellItem(Integer aucId, int mode) {
        SellFormFragment sellFormFragment = (SellFormFragment)getFragment(SELL_ITEM_FRAGMENT_TAG);
        // The switch, which clears the form, is posted before the values are asked for, so that
        // a fast answer is not cleared after it fills the form.
        showFragment(sellFormFragment);
        sellFormFragment.downloadDefaultValues(aucId, mode);
    }

    /**
     * The preview is filled before the switch, so it is never shown with the data of an earlier
     * item.
     */
    public void showPreview(SellItem item, Fees[] fees, String url, String confirmData) {
        PreviewFragment previewFragment = (PreviewFragment)getFragment(PREVIEW_FRAGMENT_TAG);
        previewFragment.showPreview(item, fees, url, confirmData);
        showFragment(previewFragment);
    }

    public void showAuctionTypes(){
        AuctionChooseFragment auctionChooseFragment = (AuctionChooseFragment)getFragment(SHOW_AUCTION_TYPES_FRAGMENT_TAG);
        auctionChooseFragment.showChooseAucType();
        showFragment(auctionChooseFragment);
    }

    /**
     * Clears the form, then closes up to two screens in order. Example: with home, auction_types
     * and sell_item on the stack, the first pop leaves auction_types on top, so the second check
     * matches and pops back to home.
     */
    public void showSuccessUpload() {
        ((SellFormFragment)getFragment(SELL_ITEM_FRAGMENT_TAG)).clearAll();

        hideSellItem();
        hideAuctionTypes();
    }

    /**
     * Uses popBackStackImmediate so the new top is visible to the next isSwitched call at once.
     */
    public void hideAuctionTypes() {
        if(isSwitched(SHOW_AUCTION_TYPES_FRAGMENT_TAG))
            getFragmentManager().popBackStackImmediate();
    }

    /**
     * The form is cleared before the pop, so its values do not reappear the next time it is shown.
     */
    public void hideSellItem() {
        if(isSwitched(SELL_ITEM_FRAGMENT_TAG)){
            ((SellFormFragment)getFragment(SELL_ITEM_FRAGMENT_TAG)).clearAll();
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Resets the list to the root categories each time it is opened from here.
     */
    public void showCategories(){
        CategoriesListFragment listFragment = (CategoriesListFragment)getFragment(CATEGORIES_LIST_FRAGMENT_TAG);
        listFragment.showRootCategories();
        showFragment(listFragment);
    }

    /**
     * The download starts before the switch; the fragment receives the query unchanged.
     */
    public void showMainPageSearchResult(String urlQuery){
        MainPageSearchFragment listFragment = (MainPageSearchFragment)getFragment(MAIN_PAGE_SEARCH_FRAGMENT_TAG);
        listFragment.downloadAucItems(urlQuery);
        showFragment(listFragment);
    }

    /**
     * Shows the given list instead of the root categories.
     */
    public void showCategories(ShoppingCategoriesList list){
        CategoriesListFragment listFragment = (CategoriesListFragment)getFragment(CATEGORIES_LIST_FRAGMENT_TAG);
        listFragment.showCategories(list);
        showFragment(listFragment);
    }

    /**
     * Opens the item list for a named mode with its title.
     */
    public void showItems(String mode, String title){
        ModeItemsFragment modeItemsFragment =(ModeItemsFragment)getFragment(MODE_ITEMS_FRAGMENT_TAG);
        modeItemsFragment.showItems(mode, title);
        showFragment(modeItemsFragment);
    }

    /**
     * Same fragment as the overload above, loaded from a URL query instead.
     */
    public void showItems(String urlQuery){
        ModeItemsFragment modeItemsFragment =(ModeItemsFragment)getFragment(MODE_ITEMS_FRAGMENT_TAG);
        modeItemsFragment.downloadAucItems(urlQuery);
        showFragment(modeItemsFragment);
    }

    /**
     * The paths are passed to the fragment to describe where the category sits.
     */
    public void showItems(ShoppingCategory category, String parentPath, String currentPath){
        CategoryItemsFragment categoryItemsFragment =(CategoryItemsFragment)getFragment(CATEGORY_ITEMS_FRAGMENT_TAG);
        categoryItemsFragment.showItems(category, parentPath, currentPath);
        showFragment(categoryItemsFragment);
    }

    /**
     * Details without a category.
     */
    public void showDetails(AuctionDetailsResponse response) {
        showDetails(response, null);
    }

    /**
     * Details are filled from a response already downloaded.
     */
    public void showDetails(AuctionDetailsResponse response, String category) {
        DetailsFragment detailsFragment = (DetailsFragment)getFragment(DETAILS_FRAGMENT_TAG);
        detailsFragment.showDetails(response, category);
        showFragment(detailsFragment);
    }

    /**
     * popBackStack is queued, so until the main thread runs it the top entry still reads as
     * details.
     */
    public void hideDetails(){
        if(isSwitched(DETAILS_FRAGMENT_TAG))
            getFragmentManager().popBackStack();
    }

    /**
     * Builds the details URL from the query, then downloads it like showDetails.
     */
    public void showDetailsFromId(String urlQuery){
        showDetails(RequestUtils.getInstance().createDetailsUrl(urlQuery));
    }

    /**
     * Starts the download, then switches; the fragment fills itself when the answer arrives.
     */
    public void showDetails(String urlQuery){
        DetailsFragment detailsFragment = (DetailsFragment)getFragment(DETAILS_FRAGMENT_TAG);
        detailsFragment.downloadDetails(urlQuery);
        showFragment(detailsFragment);
    }

    /**
     * Resets the chooser to its root categories; categoryViewId is passed through to the fragment.
     */
    public void showGetCategoryFragment(int categoryViewId){
        GetCategoryFragment getCategoryFragment = (GetCategoryFragment)getFragment(GET_CATEGORY_FRAGMENT_TAG);
        getCategoryFragment.showRootCategories(categoryViewId);
        showFragment(getCategoryFragment);
    }

    /**
     * Photos are shown full screen, so the switch bar is hidden after the switch.
     */
    public void showPhotos(String[] photos, int currentPhoto){
        PhotosFragment photosFragment = (PhotosFragment)getFragment(PHOTOS_FRAGMENT_TAG);
        photosFragment.showPhotos(photos, currentPhoto);
        showFragment(photosFragment);
        selectScreenBtns.setVisibility(View.GONE);
    }

    /**
     * The switch bar is made visible even when photos are not on top, so calling this always
     * restores it.
     */
    public void hidePhotos(){
        if(isSwitched(PHOTOS_FRAGMENT_TAG))
            getFragmentManager().popBackStack();
        selectScreenBtns.setVisibility(View.VISIBLE);
    }

    /**
     * Results of an advanced search appear in the search screen reached from the switch bar.
     */
    public void showAdvancedSearchResult(String urlQuery){
        SearchFragment searchFragment = (SearchFragment)getFragment(SEARCH_FRAGMENT_TAG);
        searchFragment.downloadAucItems(urlQuery);
        showFragment(searchFragment);
    }

    /**
     * Loads the URL into the advanced search screen and switches to it.
     */
    public void loadUrl(String url){
        AdvancedSearchFragment searchFragment = (AdvancedSearchFragment)getFragment(ADVANCED_SEARCH_FRAGMENT_TAG);
        searchFragment.loadUrl(url);
        showFragment(searchFragment);
    }

    /**
     * The caller is stored by the login screen so hideLogin can return to it.
     */
    public void showLogin(AuthenticationFragment caller){
        LoginFragment loginFragment = (LoginFragment)getFragment(LOGIN_FRAGMENT_TAG);
        loginFragment.showLogin(caller);
        showFragment(loginFragment);
    }

    /**
     * Details are left by popping the login entry, which reverses its hide and show and reveals
     * details again. Any other caller is shown with a new entry on top of the login entry, for
     * example main_page above login.
     */
    public void hideLogin(AuthenticationFragment returnTo){
        if(returnTo.getTag().equals(DETAILS_FRAGMENT_TAG))
            getFragmentManager().popBackStackImmediate();
        else
            showFragment(returnTo);
    }

    /**
     * Opens the list of items of the named seller.
     */
    public void showSellerItems(String userName){
        SellerItemsFragment sellerItemsFragment = (SellerItemsFragment)getFragment(SELLER_ITEMS_FRAGMENT_TAG);
        sellerItemsFragment.showSellerItems(userName);
        showFragment(sellerItemsFragment);
    }

    /**
     * Opens the sell form in the add description mode for the given auction.
     */
    public void showAddDescription(Integer aucId) {
        showSellItem(aucId, RequestUtils.ADD_DESCRIPTION_MODE);
    }

    /**
     * Resolves the tag to its fragment and switches to it.
     */
    private void showFragment(String tag) {
        HeaderFragment fragment = getFragment(tag);
        showFragment(fragment);
    }

    /**
     * Does nothing when the target is already on top, so repeated taps never push duplicate
     * entries. Each entry hides the old screen and shows the new one, and popping reverses both,
     * which is how back navigation restores the previous screen.
     */
    private void showFragment(HeaderFragment fragment){
        Fragment sf = getSwitchedFragment();

        if(!sf.equals(fragment)){

            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction().hide(sf).show(fragment);
            transaction.addToBackStack(fragment.getTag());

            // Before state is saved a normal commit is used; afterwards the change is still made
            // but may be lost if the activity is recreated.
            if(activityIsRunning)
                transaction.commit();
            else
                transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // After this call a plain commit would throw, so showFragment switches to
        // commitAllowingStateLoss until onStart.
        super.onSaveInstanceState(savedInstanceState);
        activityIsRunning = false;
    }

    /**
     * A tag that is not registered gives null; the cast expects each registered fragment to be a
     * HeaderFragment.
     */
    private HeaderFragment getFragment(String tag) {
        FragmentManager manager = getFragmentManager();
        return (HeaderFragment)manager.findFragmentByTag(tag);
    }

    /**
     * equals is called on the given tag, so a top entry without a name simply does not match.
     */
    private boolean isSwitched(String tag){
        return tag.equals(getSwitchedTag());
    }

    /**
     * Reads the name of the top entry; it requires at least one entry, which setFirstFragment
     * provides.
     */
    private String getSwitchedTag(){
        FragmentManager manager = getFragmentManager();
        FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1);
        return backStackEntry.getName();
    }

    /**
     * The current screen is the fragment whose tag equals the top entry name.
     */
    private Fragment getSwitchedFragment(){
        String name = getSwitchedTag();
        FragmentManager manager = getFragmentManager();
        return manager.findFragmentByTag(name);
    }

    /**
     * Maps a switch bar button to its screen's tag; an id that is not listed leaves the tag null.
     */
    private HeaderFragment getSwitchedFragment(int menuResId) {
        String tag = null;
        switch(menuResId){
            case R.id.home :
                tag = HOME_FRAGMENT_TAG;
                break;
            case R.id.search :
                tag = SEARCH_FRAGMENT_TAG;
                break;
            case R.id.main_page :
                tag = MAIN_PAGE_FRAGMENT_TAG;
                break;
            case R.id.support :
                tag = SUPPORT_FRAGMENT_TAG;
        }
        return getFragment(tag);
    }

    /**
     * The fragment handles back itself; the entry is popped only when it returns true.
     */
    private void onBackCallback(String tag){
        IBackCallback callback = (IBackCallback)getFragment(tag);
        if(callback.onBackPressed())
            getFragmentManager().popBackStackImmediate();
    }

    /**
     * Home and search close the app instead of popping, which keeps the first entry in place.
     * Screens that keep their own history (details, preview, lists, login) decide through
     * onBackCallback, and the web screens go back in their page history before closing. Any other
     * screen falls through to the default, which pops the top back-stack entry.
     */
    public void onBackPressed(){

        if(isSwitched(HOME_FRAGMENT_TAG) || isSwitched(SEARCH_FRAGMENT_TAG))
            finish();
        else if(isSwitched(DETAILS_FRAGMENT_TAG))
            onBackCallback(DETAILS_FRAGMENT_TAG);
        else if(isSwitched(PREVIEW_FRAGMENT_TAG))
            onBackCallback(PREVIEW_FRAGMENT_TAG);
        else if (isSwitched(CATEGORIES_LIST_FRAGMENT_TAG))
            onBackCallback(CATEGORIES_LIST_FRAGMENT_TAG);
        else if (isSwitched(CATEGORY_ITEMS_FRAGMENT_TAG))
            onBackCallback(CATEGORY_ITEMS_FRAGMENT_TAG);
        else if(isSwitched(SELL_ITEM_FRAGMENT_TAG))
            hideSellItem();
        else if(isSwitched(PHOTOS_FRAGMENT_TAG))
            hidePhotos();
        else if(isSwitched(MAIN_PAGE_FRAGMENT_TAG))
            tryGoBack((WebFragment)getFragment(MAIN_PAGE_FRAGMENT_TAG));
        else if(isSwitched(SUPPORT_FRAGMENT_TAG))
            tryGoBack((WebFragment)getFragment(SUPPORT_FRAGMENT_TAG));
        else if(isSwitched(LOGIN_FRAGMENT_TAG))
            onBackCallback(LOGIN_FRAGMENT_TAG);
        else if(isSwitched(ADVANCED_SEARCH_FRAGMENT_TAG)){
            // Uses the overload that falls back to the default back handling instead of finishing.
            AdvancedSearchFragment fragment = (AdvancedSearchFragment)getFragment(ADVANCED_SEARCH_FRAGMENT_TAG);
            tryGoBack(fragment);
        }
        else
            super.onBackPressed();
    }

    /**
     * Goes back in the web view while it has history; at its first page the app is closed instead
     * of popping.
     */
    private void tryGoBack(WebFragment fragment){
        if(fragment.webViewCanGoBack()){
            fragment.webViewGoBack();
        } else {
            finish();
        }
    }

    /**
     * When the fragment cannot go back itself, the default back handling pops the top back-stack
     * entry, or finishes if there is none.
     */
    private void tryGoBack(AdvancedSearchFragment fragment){
        if(!fragment.goBack()){
            super.onBackPressed();
        }
    }
}
