/*
 * Hosts five tabs, each a child activity with its own WebView, and reloads a tab's page when it is
 * first opened, when it is re-entered more than ten minutes after the previous tab change, or when
 * its refresh flag is set. On start it requests the shop list and turns each shop's beacon
 * identifiers into ranging regions. Once the beacon service connects, it ranges the current shop's
 * regions, or every shop's far region when no shop id is configured. A ranged beacon is matched
 * back to its shop through mTrackingModel, and a matching near or far beacon shows that shop's
 * message, either as an in-app dialog limited by a per-beacon next-show time in shared preferences
 * or, in the background, through DialogActivity. A campaign badge count is fetched on each resume,
 * and hideShowFooter hides or restores the footer tabs around a shop page.
 */
package com.example.demoqrcode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.utils.ColorUtils;
import com.example.utils.DLog;
import com.example.utils.GCMIntentService;
import com.example.utils.MultipleScreen;
import com.example.utils.SharePreferenceUltils;
import com.example.utils.Utils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import calneno.model.BadgeModelResult;
import calneno.model.BeaconModel;
import calneno.model.ShopModel;
import calneno.model.ShopModelResult;
import calneno.qr.APICallBack;
import calneno.qr.APIUtils;

/**
 * TabActivity and its local activity manager are deprecated platform APIs, hence the suppression;
 * the tabs' child activities are reached by tag through getLocalActivityManager().
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements BeaconConsumer {

    /**
     * Assigned in the constructor, so it holds the most recently constructed instance; other
     * classes reach it through getMainActivity().
     */
    public static MainActivity mainActivity;
    /**
     * One slot per tab index 0 to 4, filled with null by the constructor.
     */
    public static ArrayList<WebView> listWebview = new ArrayList<WebView>();
    /**
     * Static so listeners and other classes can read the current tab; assigned in creatTabContent,
     * so it is null until onCreate has run.
     */
    public static TabHost mMyTabHost;
    private final static int HOUR_WAIT = 0;
    private int mCurrentPeriod =  HOUR_WAIT;
    private final static int NO_WAIT = 0;
    public static boolean isBackGround;
    /**
     * Read from the "stamp_flag" intent extra with default 1; the value 0 makes setTabChangeColor
     * grey out and disable the stamp tab while it is not selected.
     */
    public int stampFlag = 1;
    /**
     * Guards callAPIShop: set once the request is issued, and nothing in this class sets it back
     * to false, so the shop list is requested at most once per instance.
     */
    private boolean isCallAPI = false;
    /**
     * Parsed shop list; null until the shop request succeeds, and updateRangingBeacon returns
     * early while it is null or empty.
     */
    private ShopModelResult mShopModelResult = null;
    /**
     * Shop whose shop_id matches the configured shop id; when set, only its near and far regions
     * are ranged.
     */
    private ShopModel mCurrentShop = null;
    /**
     * True once the beacon service has connected; ranging updates before that are skipped, and the
     * shop callback rebinds the service only when this is true.
     */
    private boolean beaconReady =false;
    /**
     * Last beacon whose message was handled; the range callback skips a ranged beacon equal to it.
     */
    private BeaconModel mCurrentBeaconModel = null;
    /**
     * Created on first use in showBeaconMessage and reused for every later beacon message.
     */
    private AlertDialog mBeaconDialog = null;
    public boolean isShow  = false; // a beacon message is being handled
    public boolean beaconSave  = false; // a beacon dialog was shown, so its next show time gets stored
    /**
     * Maps "id1_id2_id3" of each ranged region to its shop; rebuilt by updateRangingBeacon and
     * read by showBeaconMessage to find the shop behind a ranged beacon.
     */
    private HashMap<String,ShopModel> mTrackingModel = new HashMap<String, ShopModel>();
    /**
     * Bottom margin of the tab content after resizing, which is the room left for the footer;
     * hideShowFooter restores it when the footer comes back.
     */
    private int mFooterHeight = 0;
    /**
     * Shop page URL recorded when the footer is re-enabled; while it is non-empty, loadTOPWebview
     * first steps the home WebView back to that page. Empty means there is no shop page to return
     * to.
     */
    public String mShopUrl = "";

    /**
     * Returns the static instance, or null before any MainActivity has been constructed.
     */
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Child tab activities: only homeActivity is set in onCreate, and the others are fetched from
     * the local activity manager the first time loadTOPWebview handles their tab.
     */
    public HomeActivity homeActivity;
    public MenuActivity menuActivity;
    public StampActivity stampActivity;
    public MapActivity mapActivity;
    public CampaignActivity campaignActivity;

    /**
     * Runs before onCreate; publishes the instance and appends one null slot per tab to the static
     * list.
     */
    public MainActivity() {
        mainActivity = MainActivity.this;
        listWebview.add(null);
        listWebview.add(null);
        listWebview.add(null);
        listWebview.add(null);
        listWebview.add(null);

    }

    /**
     * Created only on API 18 and above. Uses in lifecycle methods and in the shop callback check
     * it for null, while ranging code runs only after the service has connected.
     */
    public BeaconManager beaconManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device's id names this user to the shop server
        Utils.mIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Cleared on every create; onStop sets it again from the platform background check.
        isBackGround = false;
        stampFlag = getIntent().getIntExtra("stamp_flag", 1);
        // The layout is looked up by name at run time through Utils.getIDFromResource; the same
        // lookup is used below for every id, colour, string and drawable.
        setContentView(Utils.getIDFromResource(this, "activity_main", "layout"));
        // Set up before creatTabContent, which resizes tab views through MultipleScreen.
        new MultipleScreen(MainActivity.this);
        Log.d("url", "main creart");
        // Builds the tabs, makes tab 0 current and starts the shop request; the home child
        // activity fetched next is looked up by the "home" tag given there.
        creatTabContent();
        homeActivity = (HomeActivity) this.getLocalActivityManager().getActivity("home");
        // The home header's reload button clears the cache of the current tab's WebView and
        // reloads it.
        homeActivity.imgHeaderReload.setOnClickListener(headerClick);
        // Seeds the last-tab-change time with the current time, so a tab change within ten minutes
        // of start does not count as a timeout.
        long timePause = Calendar.getInstance().getTimeInMillis();
        SharePreferenceUltils.saveTimeTabChanged(MainActivity.this, timePause);
        // The listener is attached only after the initial setCurrentTab(0) in creatTabContent, so
        // that first selection does not run the reload logic.
        mMyTabHost.setOnTabChangedListener(onTabChangeListener);
        // Bluetooth LE scanning needs API 18, so on older devices no beacon manager is created and
        // every beacon feature stays off.
        if(Build.VERSION.SDK_INT >= 18){

            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Adds a parser whose layout defines the three identifiers that the range callback
            // reads back through getId1, getId2 and getId3.
            beaconManager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // Binding is asynchronous; the library calls onBeaconServiceConnect later, and that
            // call starts ranging.
            beaconManager.bind(this);

            BeaconManager.setDebug(true);

            // Scan for 3 seconds in the background
            beaconManager.setBackgroundScanPeriod(3000);
            // Wait 15 seconds between background scans
            beaconManager.setBackgroundBetweenScanPeriod(15000);

            // Region state is not persisted between runs.
            beaconManager.setRegionStatePersistenceEnabled(false);
        }
        // An "url" extra opens that page in the current tab, which is the home tab at this point.
        if (getIntent().hasExtra("url")) {
            String url =  getIntent().getStringExtra("url");
            getCurrentWebviewInTab().loadUrl(url);
        }
    }

    /**
     * Creates the tabs
     */
    private void creatTabContent() {
        //khoi tao tab host
        mMyTabHost = getTabHost();

        //------------------tab1---------------------//
        final Intent intentHome = new Intent().setClass(this, HomeActivity.class);
        // One indicator layout is inflated for each of the five tabs. The tags "home", "menu",
        // "stamp", "map" and "campaign" are the keys later passed to
        // getLocalActivityManager().getActivity, and the tab order 0 to 4 is the index every
        // switch in this class uses.
        int iTabMain = Utils.getIDFromResource(this, "tab_indicator", "layout");
        View viewHome = LayoutInflater.from(this).inflate(iTabMain, getTabWidget(), false);
        TabHost.TabSpec tsHome = mMyTabHost.newTabSpec("home").setIndicator(viewHome).setContent(intentHome);
        mMyTabHost.addTab(tsHome);

        //------------------tab2---------------------//
        View viewNews = LayoutInflater.from(this).inflate(iTabMain, getTabWidget(), false);
        final Intent intentNews = new Intent().setClass(this, MenuActivity.class);
        TabHost.TabSpec tsNews = mMyTabHost.newTabSpec("menu").setIndicator(viewNews).setContent(intentNews);
        mMyTabHost.addTab(tsNews);

        ////-------------------tab3-------------------//////
        View viewStamp = LayoutInflater.from(this).inflate(iTabMain, getTabWidget(), false);
        final Intent intentStamp = new Intent().setClass(this, StampActivity.class);
        TabHost.TabSpec tsStamp = mMyTabHost.newTabSpec("stamp").setIndicator(viewStamp).setContent(intentStamp);

        mMyTabHost.addTab(tsStamp);

        //------------------tab4--------------------//
        View viewMap = LayoutInflater.from(this).inflate(iTabMain, getTabWidget(), false);
        final Intent intentMap = new Intent().setClass(this, MapActivity.class);
        TabHost.TabSpec tsMap = mMyTabHost.newTabSpec("map").setIndicator(viewMap).setContent(intentMap);
        mMyTabHost.addTab(tsMap);
        //------------------tab5----------------------//
        View viewCam = LayoutInflater.from(this).inflate(iTabMain, getTabWidget(), false);
        final Intent intentCam = new Intent().setClass(this, CampaignActivity.class);
        TabHost.TabSpec tsCam = mMyTabHost.newTabSpec("campaign").setIndicator(viewCam).setContent(intentCam);
        mMyTabHost.addTab(tsCam);

        // The badge view lives in the campaign tab's indicator, so setBadge updates only that tab.
        mTxtBadge = (TextView) viewCam.findViewById(Utils.getIDFromResource(MainActivity.this, "tv_bag", "id"));

        // get height footer
        View tabContent = findViewById(android.R.id.tabcontent);
        // Resized first, so the bottom margin read next is the scaled footer height.
        MultipleScreen.reSizeViewPx(tabContent);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabContent.getLayoutParams();
        // Saved before the portal branch may zero the margin, so hideShowFooter can restore it
        // later.
        mFooterHeight = layoutParams.bottomMargin;

        View tabsView = findViewById(android.R.id.tabs);
        // In the portal app the footer starts hidden and the content takes the full height;
        // hideShowFooter may show the footer again.
        if (Utils.isPortalApp()) {
            tabsView.setVisibility(View.GONE);
            layoutParams.setMargins(0, 0, 0, 0);
        }
        else {
            tabsView.setVisibility(View.VISIBLE);
        }

        MultipleScreen.reSizeViewPx(tabsView);
        resizeTabHost();
        // Makes tab 0 current and paints its indicator as the selected one.
        mMyTabHost.setCurrentTab(0);
        setTabChangeColor(0);

        int imgTabBg = Utils.getIDFromResource(MainActivity.this, "img_tabs_bg", "id");
        View tabImageBg = findViewById(imgTabBg);
        MultipleScreen.reSizeViewPx(tabImageBg);

        // When non-empty, DESIGN_ID must be an integer string, because Integer.parseInt throws on
        // anything else; the same parse is repeated wherever design colours are applied.
        if (!Utils.DESIGN_ID.equals("")){
            ColorUtils.changeBaseColorFooter(MainActivity.this, Integer.parseInt(Utils.DESIGN_ID));
        }

        // Started here, while the beacon service binds; ranging starts only when both the shop
        // list and the service are ready, because each of them calls updateRangingBeacon when it
        // arrives.
        callAPIShop();
    }

    /**
     * Resizes the tab views
     */
    private void resizeTabHost() {
        // Gives each indicator a transparent background and scales its title (font 15), icon,
        // separator, badge text (font 24) and content box to the screen.
        for (int i = 0; i < mMyTabHost.getTabWidget().getChildCount(); i++) {

            View v = mMyTabHost.getTabWidget().getChildAt(i);

            int iTransparentColor = Utils.getIDFromResource(MainActivity.this, "transparent", "color");
            v.setBackgroundColor(getResources().getColor(iTransparentColor));

            int iTabTitleID = Utils.getIDFromResource(MainActivity.this, "title", "id");
            int iIconID = Utils.getIDFromResource(MainActivity.this, "icon", "id");
            int iTabContentID = Utils.getIDFromResource(MainActivity.this, "img_tab_separator", "id");
            int iBagTitleID = Utils.getIDFromResource(MainActivity.this, "tv_bag", "id");
            int iRLTabContent = Utils.getIDFromResource(MainActivity.this, "rl_tab_content", "id");

            MultipleScreen.resizeViewAndFont(v.findViewById(iTabTitleID), 15);
            MultipleScreen.reSizeViewPx(v.findViewById(iIconID));
            MultipleScreen.reSizeViewPx(v.findViewById(iTabContentID));
            MultipleScreen.resizeViewAndFont(v.findViewById(iBagTitleID), 24);
            MultipleScreen.reSizeViewPx(v.findViewById(iRLTabContent));
        }
    }

    @SuppressLint("NewApi")
    public void changeBackgroundColorTabHost(Drawable backgroundTabContent) {
        // Paints the same background on every tab's content box. Each tab gets its own Drawable
        // from the constant state, because one Drawable instance set on several views would share
        // bounds and state between them.
        for(int i=0; i< mMyTabHost.getTabWidget().getChildCount();i++)
        {
            Drawable currentDrawable= backgroundTabContent.getConstantState().newDrawable();

            View v = mMyTabHost.getTabWidget().getChildAt(i);
            int iRLTabContent = Utils.getIDFromResource(MainActivity.this, "rl_tab_content", "id");
            // setBackground exists only from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                View tabBackground = v.findViewById(iRLTabContent);
                tabBackground.setBackground(currentDrawable);
            }
            else {
                View tabBackground = v.findViewById(iRLTabContent);
                tabBackground.setBackgroundDrawable(currentDrawable);
            }
            // Invalidates the view and requests a layout so the new background shows at once.
            v.invalidate();
            v.postInvalidate();
            v.requestLayout();
        }
    }

    @SuppressLint("NewApi")
    public void changeBackgroundColorTabContainer (Drawable backgroundTabWidgetContainer)
    {
        // A new Drawable is made from the constant state, so the footer background image gets its
        // own instance rather than the caller's.
        Drawable currentDrawable= backgroundTabWidgetContainer.getConstantState().newDrawable();
        int imgTabBg = Utils.getIDFromResource(MainActivity.this, "img_tabs_bg", "id");
        View tabImageBg = findViewById(imgTabBg);
        if (Build.VERSION.SDK_INT >= 16) {
            tabImageBg.setBackground(currentDrawable);
        }
        else {
            tabImageBg.setBackgroundDrawable(currentDrawable);
        }
    }

    /**
     * Repaints all five indicators for the given selected index: every title gets the base text
     * colour, and the selected tab gets the accent colour and its active icon while the others get
     * their normal icon. Example: with index 3, the map title is in the accent colour and shows
     * icon_map_active, while home shows icon_home. Called from creatTabContent, onTabChanged and a
     * delayed runnable in hideShowFooter.
     */
    public synchronized void setTabChangeColor(int currentTabSelected) {
        for (int i = 0; i < mMyTabHost.getTabWidget().getChildCount(); i++) {

            View v = mMyTabHost.getTabWidget().getChildAt(i);
            int iTransparentColor = Utils.getIDFromResource(MainActivity.this, "transparent", "color");
            v.setBackgroundColor(getResources().getColor(iTransparentColor));

            int iTabTitleID = Utils.getIDFromResource(MainActivity.this, "title", "id");
            int iIconID = Utils.getIDFromResource(MainActivity.this, "icon", "id");

            TextView tvTab = (TextView) v.findViewById(iTabTitleID);
            // The default colours are white text and an orange accent; a non-empty DESIGN_ID
            // replaces them with the design's colours, using true for the base text colour and
            // false for the accent.
            int iColorText = Utils.getIDFromResource(MainActivity.this, "white", "color");
            if(!Utils.DESIGN_ID.equals("")){
                iColorText = ColorUtils.getTextColor(MainActivity.this, Integer.parseInt(Utils.DESIGN_ID), true);
            }
            tvTab.setTextColor(getResources().getColor(iColorText));

            ImageView imgIcon = (ImageView) v.findViewById(iIconID);
            int iColor = Utils.getIDFromResource(MainActivity.this, "orange", "color");
            if(!Utils.DESIGN_ID.equals("")){
                iColor = ColorUtils.getTextColor(MainActivity.this, Integer.parseInt(Utils.DESIGN_ID), false);
            }

            int tab_host_home_name_id = Utils.getIDFromResource(MainActivity.this, "tab_host_home", "string");
            int tab_host_menu_name_id = Utils.getIDFromResource(MainActivity.this, "tab_host_menu", "string");
            int tab_host_stamp_name_id = Utils.getIDFromResource(MainActivity.this, "tab_host_stamp", "string");
            int tab_host_map_name_id = Utils.getIDFromResource(MainActivity.this, "tab_host_map", "string");
            int tab_host_campaign_name_id = Utils.getIDFromResource(MainActivity.this, "tab_host_campaign", "string");

            int icon_home_active_id = Utils.getIDFromResource(MainActivity.this, "icon_home_active", "drawable");
            int icon_home_id = Utils.getIDFromResource(MainActivity.this, "icon_home", "drawable");
            int icon_menu_active_id = Utils.getIDFromResource(MainActivity.this, "icon_menu_active", "drawable");
            int icon_menu_id = Utils.getIDFromResource(MainActivity.this, "icon_menu", "drawable");
            int icon_stamp_active_id = Utils.getIDFromResource(MainActivity.this, "icon_stamp_active", "drawable");
            int icon_stamp_id = Utils.getIDFromResource(MainActivity.this, "icon_stamp", "drawable");
            int icon_map_active_id = Utils.getIDFromResource(MainActivity.this, "icon_map_active", "drawable");
            int icon_map_id = Utils.getIDFromResource(MainActivity.this, "icon_map", "drawable");
            int icon_campaign_active_id = Utils.getIDFromResource(MainActivity.this, "icon_campaign_active", "drawable");
            int icon_campaign_id = Utils.getIDFromResource(MainActivity.this, "icon_campaign", "drawable");

            Log.d("url", "setTabChangeColor: ");

            // Tab titles are set here too, so every repaint also restores each tab's text from its
            // string resource.
            switch (i) {
                case 0:
                    tvTab.setText(getString(tab_host_home_name_id));

                    if (currentTabSelected == 0) {
                        tvTab.setTextColor(getResources().getColor(iColor));
                        imgIcon.setImageResource(icon_home_active_id);
                    }
                    else {
                        imgIcon.setImageResource(icon_home_id);
                    }
                    break;
                case 1:
                    tvTab.setText(getString(tab_host_menu_name_id));

                    if (currentTabSelected == 1) {
                        tvTab.setTextColor(getResources().getColor(iColor));
                        imgIcon.setImageResource(icon_menu_active_id);
                    }
                    else {
                        imgIcon.setImageResource(icon_menu_id);
                    }
                    break;
                case 2:
                    tvTab.setText(getString(tab_host_stamp_name_id));

                    if (currentTabSelected == 2) {
                        tvTab.setTextColor(getResources().getColor(iColor));
                        imgIcon.setImageResource(icon_stamp_active_id);
                    }
                    else {
                        // With stampFlag 0 an unselected stamp tab is greyed out and its indicator
                        // disabled so it cannot be chosen by touch; this method does not enable it
                        // again.
                        if(stampFlag == 0){
                            imgIcon.setImageResource(Utils.getIDFromResource(MainActivity.this, "icon_stamp_disable", "drawable"));
                            tvTab.setTextColor(getResources().getColor(Utils.getIDFromResource(MainActivity.this, "gray_disable", "color")));
                            mMyTabHost.getTabWidget().getChildAt(2).setEnabled(false);
                        }
                        else {
                            imgIcon.setImageResource(icon_stamp_id);
                        }

                    }
                    break;
                case 3:
                    tvTab.setText(getString(tab_host_map_name_id));

                    if (currentTabSelected == 3) {
                        tvTab.setTextColor(getResources().getColor(iColor));
                        imgIcon.setImageResource(icon_map_active_id);
                    }
                    else {
                        imgIcon.setImageResource(icon_map_id);
                    }
                    break;
                case 4:
                    tvTab.setText(getString(tab_host_campaign_name_id));

                    if (currentTabSelected == 4) {
                        tvTab.setTextColor(getResources().getColor(iColor));
                        imgIcon.setImageResource(icon_campaign_active_id);
                    }
                    else {
                        imgIcon.setImageResource(icon_campaign_id);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the text from the first '{' to the end, dropping any prefix before the JSON. The
     * input must contain '{', because otherwise indexOf returns -1 and substring throws. Example:
     * for xy{...} it returns {...}.
     */
    public String tempGetJSON(String orgStr){
        int start = orgStr.indexOf("{");
        int end = orgStr.length();
        return orgStr.substring(start,end);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLog.e("------isBackGround:", isBackGround + "");
        // Tells the library whether the app is now in the background, so it switches between its
        // foreground and background scan periods.
        if (beaconManager != null) {
            beaconManager.setBackgroundMode(Utils.isApplicationSentToBackground(mainActivity));
        }
        // The badge is refreshed on every resume.
        callAPIgetBadge();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded when the activity stops; onCreate and onNewIntent with a url set it back to
        // false.
        isBackGround = Utils.isApplicationBroughtToBackground(this);
    }

    /**
     * Returns the static WebView of the current tab, but only once that tab's child activity field
     * is set. It returns null before loadTOPWebview has first handled the tab, and also when the
     * tab host does not exist yet.
     */
    public WebView getCurrentWebviewInTab() {
        WebView currentWebview = null;
        if (mMyTabHost != null ) {
            switch (mMyTabHost.getCurrentTab()) {
                case 0:
                    if (homeActivity != null) {
                        currentWebview =  HomeActivity.wvHome;
                    }
                    break;
                case 1:
                    if (menuActivity != null) {
                        currentWebview = MenuActivity.wvMenu;
                    }
                    break;
                case 2:
                    if (stampActivity != null) {
                        currentWebview =  StampActivity.wvStamp;
                    }
                    break;
                case 3:
                    if (mapActivity != null) {
                        currentWebview = MapActivity.wvMap;
                    }
                    break;
                case 4:
                    if (campaignActivity != null) {
                        currentWebview = CampaignActivity.wvCampaign;
                    }
                    break;
            }
        }
        return  currentWebview;
    }

    public void stopLoadingAllWebviewWithException(int exceptionTab) {
        for (int i = 0; i < listWebview.size(); i++) {
            if (i == exceptionTab) {
                break;
            }
            else {
                WebView currentWebview = listWebview.get(i);
            }
        }
    }

    /**
     * Applies the design colours to the given header when DESIGN_ID is set, then shows the resized
     * portal header image and hides the header content view.
     */
    public void setHeaderColor(RelativeLayout currentHeader) {
        if (!Utils.DESIGN_ID.equals("")) {
            ColorUtils.changeBaseColorHeader(MainActivity.this, Integer.parseInt(Utils.DESIGN_ID), currentHeader);
        }

        int imgHeaderBg = Utils.getIDFromResource(MainActivity.this, "img_header_portal", "id");
        ImageView imgHeader = (ImageView) currentHeader.findViewById(imgHeaderBg);
        MultipleScreen.reSizeViewPx(imgHeader);
        imgHeader.setVisibility(View.VISIBLE);

        View headerContent = currentHeader.findViewById(Utils.getIDFromResource(MainActivity.this, "rl_header_content", "id"));
        headerContent.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DLog.e("MainActivity", "onDestroy") ;
        // Clears all five refresh flags, which are static and would otherwise still force reloads
        // in loadTOPWebview after a new instance is created.
        GCMIntentService.isHomeRefesh = GCMIntentService.isMenuRefesh = GCMIntentService.isStampRefesh = GCMIntentService.isMapRefesh = GCMIntentService.isCampaignRefesh = false;
        // Unbinds only if the manager was created, which happens only on API 18 and above.
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
    }

    /**
     * Forces a fresh load of the current tab by passing true as the timeout flag.
     */
    public void reloadCurrentTab() {
        loadTOPWebview(mMyTabHost.getCurrentTab(), true);
    }

    /**
     * Header reload button: clears the current tab's WebView cache, including files on disk, and
     * reloads its page. It uses the static WebViews directly, so the tab's activity must already
     * have created its WebView.
     */
    public View.OnClickListener headerClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (mMyTabHost.getCurrentTab()) {
                case 0:
                    HomeActivity.wvHome.clearCache(true);
                    HomeActivity.wvHome.reload();
                    break;
                case 1:
                    MenuActivity.wvMenu.clearCache(true);
                    MenuActivity.wvMenu.reload();
                    break;
                case 2:
                    StampActivity.wvStamp.clearCache(true);
                    StampActivity.wvStamp.reload();
                    break;
                case 3:
                    MapActivity.wvMap.clearCache(true);
                    MapActivity.wvMap.reload();
                    break;
                case 4:
                    CampaignActivity.wvCampaign.clearCache(true);
                    CampaignActivity.wvCampaign.reload();
                    break;
            }
        }
    };
    /**
     * Runs on every tab change. It repaints the indicators and then decides whether the new tab
     * reloads. When code sets Utils.isManualSetTab before changing tabs, that one change skips the
     * reload, clears the flag and leaves the saved change time untouched.
     */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        synchronized public void onTabChanged(String tabId) {
            final int currentTab = mMyTabHost.getCurrentTab();
            // update color for tab
            setTabChangeColor(currentTab);
            stopLoadingAllWebviewWithException(currentTab);
            DLog.e("onTabChanged", "isManualSetTab:"+Utils.isManualSetTab);
            if (Utils.isManualSetTab) {
                Utils.isManualSetTab = false;
                return;
            }
            // Example: with the last change saved at t and this change at t + 700000 ms, the gap
            // 700000 exceeds 600000, so the tab reloads; a gap of 300000 does not.
            boolean appTimeOut = false;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long oldTime = SharePreferenceUltils.getTimeTabChanged(mainActivity);
            // 10 minutes since the last tab change
            if ( (currentTime - oldTime) > 600000L) {
                appTimeOut = true;
            }
            DLog.e("MainActivity", "onTabChanged: currentTime - oldTime " + (currentTime - oldTime) + ", appTimeOut: " + appTimeOut) ;
            // The saved time only moves forward. If the clock went backwards, the saved time
            // becomes 0, so the next change sees a gap larger than ten minutes and reloads.
            if (currentTime > oldTime) {

                SharePreferenceUltils.saveTimeTabChanged(mainActivity, currentTime);
            }
            else {
                // system time is error, not about Tab
                SharePreferenceUltils.saveTimeTabChanged(mainActivity, 0);
                DLog.e("MainActivity", "onTabChanged: current time is error") ;
            }
            // loadTOPWebview may still raise the timeout flag to true for a tab visited for the
            // first time.
            loadTOPWebview(currentTab, appTimeOut);
        }
    };
    
    /**
     * Returns the home WebView to the recorded shop page if it has navigated away. Then it reloads
     * the requested tab when isTimeOut is true, when the tab's child activity is fetched for the
     * first time, or when that tab's refresh flag is set.
     */
    public void loadTOPWebview(int currentTab, boolean isTimeOut) {

        Log.e("url", "timeout" + isTimeOut);

        if (!mShopUrl.equals("")) {
            // The home view counts as already on the shop page when its original URL or its
            // current URL equals mShopUrl, or when its current URL is mShopUrl with &stamp_flag=1
            // appended.
            if (!HomeActivity.wvHome.getOriginalUrl().equals(mShopUrl)
                    && !HomeActivity.wvHome.getUrl().equals(mShopUrl)
                    && !HomeActivity.wvHome.getUrl().equals(mShopUrl + "&stamp_flag=1")) {
                // go back in the home history to the shop page
                WebBackForwardList webBackForwardList = HomeActivity.wvHome.copyBackForwardList();
                // Walks the history from the newest entry backwards, counting steps. If the newest
                // entry is the current one, an original-URL match at index i leaves offset = size
                // - i - 1, going back to that entry, while a URL match leaves size - i - 2, one
                // entry after it. Example: with size 5 and a match at index 2, an original-URL
                // match gives 2 and a URL match gives 1.
                int offset = 0;
                int size = webBackForwardList.getSize();
                for (int i = size - 1; i >= 0; i--) {
                    offset++;
                    WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);

                    if (webHistoryItem.getOriginalUrl().equals(mShopUrl)) {
                        offset--;
                        break;
                    }
                    else if (webHistoryItem.getUrl().equals(mShopUrl) || webHistoryItem.getUrl().equals(mShopUrl + "&stamp_flag=1")) {
                        offset--;
                        offset--;
                        break;
                    }
                }
                // Offset is zero when the original-URL match is the newest entry, when the URL
                // match is the second newest, or when the history is empty; a single goBack is
                // made then. With no match at all the loop ends with offset equal to size.
                if (offset == 0) {
                    HomeActivity.wvHome.goBack();
                }
                else {
                    HomeActivity.wvHome.goBackOrForward(-offset);
                    // Made visible here; the tab reloads below hide their WebViews before loading.
                    HomeActivity.wvHome.setVisibility(View.VISIBLE);
                }
            }
        }

        switch (currentTab) {
            case 0:
                // Home is normally set in onCreate, so this refetch only covers a null field and,
                // unlike the other tabs, does not force a reload.
                if (homeActivity == null) {
                    homeActivity = (HomeActivity) MainActivity.this.getLocalActivityManager().getActivity("home");
                    homeActivity.imgHeaderReload.setOnClickListener(headerClick);
                }

                // Runs on the child activity's UI thread: history and cache are cleared and the
                // view is hidden before the new URL loads.
                if (isTimeOut || GCMIntentService.isHomeRefesh) {
                    homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String url_home = "";
                            // In a home-page-portal setup the shop slot of URL_HOME is filled with
                            // an empty string, otherwise with SHOP_ID; the second slot always gets
                            // the device id.
                            if (Utils.isHomePagePortal()) {
                                url_home = String.format(Utils.URL_HOME, "" , Utils.mIMEI);
                            }
                            else {
                                url_home = String.format(Utils.URL_HOME, Utils.SHOP_ID , Utils.mIMEI);
                            }
                            DLog.e("---", "url Home: " + url_home);
                            HomeActivity.wvHome.clearHistory();
                            HomeActivity.wvHome.clearCache(true);
                            HomeActivity.wvHome.setVisibility(View.GONE);
                            HomeActivity.wvHome.loadUrl(url_home);
                        }
                    });
                }
                break;
            case 1:
                // On the first visit to the menu tab, the child activity is fetched by its tag,
                // gets the header reload click, and a load is forced through isTimeOut.
                if (menuActivity == null) {
                    menuActivity = (MenuActivity) MainActivity.this.getLocalActivityManager().getActivity("menu");
                    menuActivity.imgHeaderReload.setOnClickListener(headerClick);
                    isTimeOut = true;
                }

                if (isTimeOut || GCMIntentService.isMenuRefesh) {
                    menuActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String shop_id = "";
                            // The portal app uses the web-selected shop id sWebShopID, and other
                            // builds use SHOP_ID; the stamp, map and campaign tabs and
                            // updateRangingBeacon make the same choice.
                            if (Utils.isPortalApp()) {
                                shop_id = Utils.sWebShopID;
                            }
                            else {
                                shop_id = Utils.SHOP_ID;
                            }
                            // The menu tab formats URL_NEWS with the shop id and the device id.
                            String url_news = String.format(Utils.URL_NEWS, shop_id, Utils.mIMEI);
                            DLog.e("---", "url news: " + url_news);
                            MenuActivity.wvMenu.clearHistory();
                            MenuActivity.wvMenu.clearCache(true);
                            MenuActivity.wvMenu.setVisibility(View.GONE);
                            MenuActivity.wvMenu.loadUrl(url_news);
                        }
                    });
                }
                break;
            case 2:
                if (stampActivity == null) {
                    stampActivity = (StampActivity) MainActivity.this.getLocalActivityManager().getActivity("stamp");
                    stampActivity.imgHeaderReload.setOnClickListener(headerClick);
                    isTimeOut = true;
                }
                if (isTimeOut || GCMIntentService.isStampRefesh) {
                    stampActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String shop_id = "";
                            if (Utils.isPortalApp()) {
                                shop_id = Utils.sWebShopID;
                            }
                            else {
                                shop_id = Utils.SHOP_ID;
                            }
                            // The stamp tab formats only the shop id into URL_MENU_SHOP_ONLY; the
                            // device id is not passed.
                            String url_stamp = String.format(Utils.URL_MENU_SHOP_ONLY, shop_id);
                            DLog.e("---", "url Stamp: " + url_stamp);
                            StampActivity.wvStamp.clearHistory();
                            StampActivity.wvStamp.clearCache(true);
                            StampActivity.wvStamp.setVisibility(View.GONE);
                            StampActivity.wvStamp.loadUrl(url_stamp);
                        }
                    });
                }
                break;
            case 3:
                if (mapActivity == null) {
                    mapActivity = (MapActivity) MainActivity.this.getLocalActivityManager().getActivity("map");
                    mapActivity.imgHeaderReload.setOnClickListener(headerClick);
                    isTimeOut = true;
                }
                if (isTimeOut || GCMIntentService.isMapRefesh) {
                    mapActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String shop_id = "";
                            if (Utils.isPortalApp()) {
                                shop_id = Utils.sWebShopID;
                            }
                            else {
                                shop_id = Utils.SHOP_ID;
                            }
                            // Map and campaign URLs both take the shop id followed by the device
                            // id.
                            String url_map = String.format(Utils.URL_MAP, shop_id, Utils.mIMEI);
                            DLog.e("---", "url MAP: " + url_map);
                            MapActivity.wvMap.clearHistory();
                            MapActivity.wvMap.clearCache(true);
                            MapActivity.wvMap.setVisibility(View.GONE);
                            MapActivity.wvMap.loadUrl(url_map);
                        }
                    });
                }
                break;
            case 4:
                if (campaignActivity == null) {
                    campaignActivity = (CampaignActivity) MainActivity.this.getLocalActivityManager().getActivity("campaign");
                    campaignActivity.imgHeaderReload.setOnClickListener(headerClick);
                    isTimeOut = true;
                }

                if (isTimeOut || GCMIntentService.isCampaignRefesh) {
                    campaignActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String shop_id = "";
                            if (Utils.isPortalApp()) {
                                shop_id = Utils.sWebShopID;
                            }
                            else {
                                shop_id = Utils.SHOP_ID;
                            }
                            String url_campaign = String.format(Utils.URL_CAMPAIGN, shop_id, Utils.mIMEI);
                            DLog.e("---", "url CAMP: " + url_campaign);
                            CampaignActivity.wvCampaign.clearHistory();
                            CampaignActivity.wvCampaign.clearCache(true);
                            CampaignActivity.wvCampaign.setVisibility(View.GONE);
                            CampaignActivity.wvCampaign.loadUrl(url_campaign);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Requests the shop list at most once; the result arrives in apiCallBack. Because the method
     * is synchronized, the check and the setting of isCallAPI cannot interleave between two
     * callers.
     */
    public synchronized void callAPIShop () {
        if (isCallAPI) {
            return;
        }
        String url = "";
        DLog.e("callAPI", "url: " + url);
        url = Utils.URL_API_SHOP;
        APIUtils.LoadJSON(this, null, url, apiCallBack);
        isCallAPI = true;

        DLog.e("callAPI", "url: " + url);
    }

    /**
     * Handles the shop list response: it parses the list, builds each shop's ranging regions and
     * restarts ranging. The fail callback does nothing, so mShopModelResult stays null and
     * updateRangingBeacon returns early.
     */
    private APICallBack apiCallBack = new APICallBack() {
        @Override
        public void uiStart() {
        }

        @Override
        public void uiEnd() {
        }

        @Override
        public void success(String successMessage, int resultCode) {
            try
            {

                Gson gson = new Gson();
                // The parsed result replaces mShopModelResult before any region is built; an
                // exception from parsing goes to the outer catch and skips the ranging update.
                mShopModelResult = gson.fromJson(successMessage, ShopModelResult.class);
                if (mShopModelResult.shop != null && mShopModelResult.shop.length != 0) {
                    for (int i = 0; i < mShopModelResult.shop.length; i++) {
                        ShopModel currentModel = mShopModelResult.shop[i];
                        DLog.e("Calneno", "Start beacon register");
                        DLog.e("Calneno", "Shop ID :" + currentModel.shop_id);
                        try {
                            // A shop gets a near region from proximity_uuid, major_uuid and
                            // minor_uuid, and a far region from the fields ending in 2, each only
                            // when its uuid is neither null nor the literal text "null". Region
                            // names are shop_id followed by _near or _far. An identifier that
                            // fails to parse skips the rest of that shop's regions through the
                            // inner catch, and the other shops continue.
                            if (currentModel.proximity_uuid != null && !currentModel.proximity_uuid.equals("null")) {
                                currentModel.near_beacon = new Region(currentModel.shop_id + "_near", Identifier.parse(currentModel.proximity_uuid), Identifier.parse(currentModel.major_uuid), Identifier.parse(currentModel.minor_uuid));
                                DLog.e("Calneno", "Beacon id :" + currentModel.proximity_uuid);
                                DLog.e("Calneno", "Beacon major :" + currentModel.major_uuid);
                                DLog.e("Calneno", "Beacon minor :" + currentModel.minor_uuid);
                            }
                            if (currentModel.proximity_uuid2 != null && !currentModel.proximity_uuid2.equals("null")) {
                                currentModel.far_beacon = new Region(currentModel.shop_id + "_far", Identifier.parse(currentModel.proximity_uuid2), Identifier.parse(currentModel.major_uuid2), Identifier.parse(currentModel.minor_uuid2));
                                DLog.e("Calneno", "Beacon id 2:" + currentModel.proximity_uuid2);
                                DLog.e("Calneno", "Beacon major 2:" + currentModel.major_uuid2);
                                DLog.e("Calneno", "Beacon minor 2:" + currentModel.minor_uuid2);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Does nothing until the service has connected. The unbind and bind that follow
                // make the library call onBeaconServiceConnect again, which runs
                // updateRangingBeacon again and installs a fresh range notifier.
                updateRangingBeacon();
                if (beaconReady == true && beaconManager != null) {
                    beaconManager.unbind(MainActivity.getMainActivity());
                    beaconManager.bind(MainActivity.getMainActivity());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void fail(String failMessage) {

        }


    };
    /**
     * Called by the library once binding completes: it marks the service ready, starts ranging for
     * any shops already loaded, and installs the notifier that turns ranged beacons into messages.
     */
    @Override
    public void onBeaconServiceConnect() {
        beaconReady = true;
        updateRangingBeacon();
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

                // Only the first beacon of each callback is used; the others in the same batch are
                // ignored.
                if (collection.size() > 0) {
                    // take the first ranged beacon
                    Beacon firstBeacon = collection.iterator().next();
                    double currentDistance = firstBeacon.getDistance();
                    // Distance classes: -1.0 is unknown, below 0.5 is near, below 3 is middle, and
                    // anything else is far. Example: 0.3 gives NEAR, 1.2 gives MIDDLE and 4.0
                    // gives FAR.
                    Utils.BeaconDistance distance = Utils.BeaconDistance.UNKNOWN;
                    if (currentDistance == -1.0) {
                        distance = Utils.BeaconDistance.UNKNOWN;
                    }
                    else if (currentDistance < 0.5) {
                        distance = Utils.BeaconDistance.NEAR;
                    } else if (currentDistance < 3) {
                        distance = Utils.BeaconDistance.MIDDLE;
                    } else {
                        distance = Utils.BeaconDistance.FAR;
                    }

                    // show information
                    BeaconModel newModel = new BeaconModel();
                    // The three identifiers are kept as strings, in the same form
                    // showBeaconMessage joins with underscores to look up mTrackingModel.
                    newModel.uuid = firstBeacon.getId1().toString();
                    newModel.majorID = firstBeacon.getId2().toString();
                    newModel.minorID = firstBeacon.getId3().toString();
                    newModel.distance = distance;
                    DLog.e("Calneno", "Beacon id :" + newModel.uuid);
                    DLog.e("Calneno", "Beacon major :" + newModel.majorID);
                    DLog.e("Calneno", "Beacon minor :" + newModel.minorID);
                    DLog.e("Calneno", "Beacon distance :" + distance);
                    // Only a beacon that BeaconModel.equals finds different from the last handled
                    // one reaches showBeaconMessage. The background check chooses between an
                    // in-app dialog and DialogActivity.
                    if (!newModel.equals(mCurrentBeaconModel)) {
                        DLog.e("Calneno", "New Beacon Value");
                        if (Utils.isApplicationSentToBackground(mainActivity)) {
                            DLog.e("Calneno", "Application background");
                            showBeaconMessage(newModel, true);
                        } else {
                            DLog.e("Calneno", "Application foreground");
                            showBeaconMessage(newModel, false);
                        }

                    }
                }
            }
        });
    }
    /**
     * Replaces the set of ranged regions. It stops ranging every shop's regions and clears
     * mTrackingModel. It then starts ranging either the current shop's near and far regions or,
     * when no shop id is configured, every shop's far region. It needs both a connected service
     * and a non-empty shop list, and otherwise returns without changing anything.
     */
    public void updateRangingBeacon () {
        if (beaconReady == false) {
            return;
        }

        if (mShopModelResult == null || mShopModelResult.shop == null || mShopModelResult.shop.length == 0) {
            return;
        }
        String shopID = "";
        if (Utils.isPortalApp()) {
            shopID = Utils.sWebShopID;
        }
        else {
            shopID = Utils.SHOP_ID;
        }
        if (!shopID.equals("")) {
            // mCurrentShop is replaced only when a shop with the configured id is found; with an
            // empty id, or an id that matches no shop, an earlier match is kept.
            if (mCurrentShop == null || !mCurrentShop.shop_id.equals(shopID)) {
                // tim shop mac dinh
                for (int i = 0; i < mShopModelResult.shop.length; i++) {
                    ShopModel currentModel = mShopModelResult.shop[i];
                    if (currentModel.shop_id.equals(shopID)) {
                        mCurrentShop = currentModel;
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < mShopModelResult.shop.length; i++) {
            final ShopModel currentModel = mShopModelResult.shop[i];
            // Each Runnable runs at once on the calling thread and only groups the stop calls.
            // Their exceptions are ignored, so one failing stop does not prevent the other.
            new Runnable() {
                @Override
                public void run() {
                    if (currentModel.far_beacon != null) {
                        try {
                            beaconManager.stopRangingBeaconsInRegion(currentModel.far_beacon);
                        } catch (Exception e) {

                        }
                    }
                    if (currentModel.near_beacon != null) {
                        try {
                            beaconManager.stopRangingBeaconsInRegion(currentModel.near_beacon);
                        } catch (Exception e1) {

                        }
                    }
                }
            }.run();
        }
        // Cleared so that only regions started below can be matched back to a shop in
        // showBeaconMessage.
        mTrackingModel.clear();
        // Without a current shop, ranging starts only when the shop id is empty: every shop's far
        // region is ranged and no near region. A non-empty id that matched no shop leaves nothing
        // ranged.
        if (mCurrentShop == null) {
            // find all because no default shop
            if (shopID.equals("")) {
                for (int i = 0; i < mShopModelResult.shop.length; i++) {
                    ShopModel currentModel = mShopModelResult.shop[i];
                    if (currentModel.far_beacon != null) {
                        try {
                            beaconManager.startRangingBeaconsInRegion(currentModel.far_beacon);
                            // The key is id1_id2_id3 of the region, the same form
                            // showBeaconMessage builds from a ranged beacon.
                            mTrackingModel.put(currentModel.far_beacon.getId1().toString() +
                                    "_" + currentModel.far_beacon.getId2().toString() +
                                    "_" + currentModel.far_beacon.getId3().toString() ,currentModel);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else {

            // Both regions of the current shop map to the same shop; a RemoteException from the
            // first start skips the second.
            try {
                if (mCurrentShop.far_beacon != null) {
                    beaconManager.startRangingBeaconsInRegion(mCurrentShop.far_beacon);
                    mTrackingModel.put(mCurrentShop.far_beacon.getId1().toString() + "_" +
                            mCurrentShop.far_beacon.getId2().toString() + "_" +
                            mCurrentShop.far_beacon.getId3().toString() ,mCurrentShop);
                }
                if (mCurrentShop.near_beacon != null) {
                    beaconManager.startRangingBeaconsInRegion(mCurrentShop.near_beacon);
                    mTrackingModel.put(mCurrentShop.near_beacon.getId1().toString() + "_" +
                            mCurrentShop.near_beacon.getId2().toString() + "_" +
                            mCurrentShop.near_beacon.getId3().toString() ,mCurrentShop);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides on the UI thread whether a ranged beacon produces a message. Only one message is
     * handled at a time, because isShow blocks new ones until it is reset. The beacon is matched
     * to its shop through mTrackingModel, then to that shop's near or far identifiers, which sets
     * the text, the range word and whether OK claims a stamp.
     */
    private void showBeaconMessage(final BeaconModel newModel, final boolean isBackground) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBeaconDialog == null) {
                    AlertDialog.Builder currentDialog = new AlertDialog.Builder(MainActivity.getMainActivity());
                    mBeaconDialog = currentDialog.create();
                }
                if (!isShow) {
                    // Recorded before any check, so the range callback skips this same beacon
                    // until the model is cleared or a different beacon is handled.
                    mCurrentBeaconModel = newModel;
                    isShow = true;
                    String message = "";
                    String memberKey = newModel.uuid +
                            "_" + newModel.majorID + "_" + newModel.minorID;
                    DLog.e("iwane", "mTrackingModel " + mTrackingModel.toString());
                    // A beacon with no entry in mTrackingModel falls back to a new ShopModel, so
                    // the shop id and message come from that object's unset fields.
                    final ShopModel model = mTrackingModel.containsKey(memberKey) ? mTrackingModel.get(memberKey) : new ShopModel();
                    final String shop_id = model.shop_id;
                    String nearBeaconKey = model.proximity_uuid + "_" +
                            model.major_uuid + "_" +
                            model.minor_uuid;
                    String farBeaconKey = model.proximity_uuid2 + "_" +
                            model.major_uuid2 + "_" +
                            model.minor_uuid2;
                    int flag = 0;
                    // A one-element array so the dialog's click listener can read the range word
                    // set below.
                    final String[] range = {""};
                     Boolean isStamp = false;
                    // Keys are compared ignoring case, so identifier strings that differ only in
                    // letter case still match. A near-beacon match marks the message as a stamp
                    // but is dropped through flag 1 unless the distance class is NEAR. A
                    // far-beacon match uses middle_msg at any distance. Any other key is dropped.
                    if (memberKey.equalsIgnoreCase(nearBeaconKey)) {
                        isStamp = true;
                        range[0] = "near";
                        if (newModel.distance == Utils.BeaconDistance.NEAR) {
                            // in range
                            message = model.near_msg;
                        }
                        else {
                            // not close enough yet
                            message = model.near_msg;
                            flag = 1;
                        }

                    }
                    else if (memberKey.equalsIgnoreCase(farBeaconKey)) {
                        DLog.e("iwane", "this is far beacon " + newModel.distance);
                        range[0] = "far";
                        if (newModel.distance == Utils.BeaconDistance.FAR) {
                            // in range
                            message = model.middle_msg;
                        }
                        else {
                            message = model.middle_msg;
                        }
                    }
                    else {
                        flag = 1;
                    }
                    // From here on, scanning runs with no pause between scans in both the
                    // background and the foreground.
                    beaconManager.setBackgroundBetweenScanPeriod(0);
                    beaconManager.setForegroundBetweenScanPeriod(0);

                    if (mCurrentPeriod != HOUR_WAIT) {
                        mCurrentPeriod = NO_WAIT;
                        beaconManager.unbind(MainActivity.getMainActivity());
                        beaconManager.bind(MainActivity.getMainActivity());
                    }

                    // A dropped beacon clears the current model and the busy flag, so the next
                    // ranged beacon, even the same one, is considered again.
                    if (flag == 1) {
                        mCurrentBeaconModel = null;
                        isShow = false;
                    }
                    else {
                        // In the foreground an in-app dialog is used; in the background the
                        // message goes to DialogActivity.
                        if (!isBackground) {
                            mBeaconDialog.setMessage(message);
                            mBeaconDialog.setCancelable(false);
                            final Boolean getStamp = isStamp;
                            // OK on a near (stamp) message calls the stamp API for the shop. On a
                            // far message it frees isShow and opens the beacon ad URL, built from
                            // the shop id, the device id and the range word, in the current tab.
                            mBeaconDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mBeaconDialog.cancel();
                                    mBeaconDialog.dismiss();

                                    if (getStamp == true){
                                        Utils.callAPIStamp(shop_id, MainActivity.this);
                                    }else {
                                        isShow = false;
                                        String url = String.format(Utils.URL_IBEACON_AD, shop_id, Utils.mIMEI, range[0]);
                                        getCurrentWebviewInTab().loadUrl(url);
                                    }

                                }
                            });


                            SharedPreferences dt = getSharedPreferences("beacondata", MODE_PRIVATE); // 0 - for private mode

                            // The next show time for each beacon is stored under the major and
                            // minor ids joined with no separator, so the uuid is not part of the
                            // key; for example, major 1 and minor 23 give the key 123.
                            if (dt.contains(mCurrentBeaconModel.majorID + mCurrentBeaconModel.minorID)) {
                                Date d1 = new Date(dt.getLong(mCurrentBeaconModel.majorID + mCurrentBeaconModel.minorID, 0));
                                Date date = new Date(System.currentTimeMillis());

                                @SuppressLint("SimpleDateFormat") String nowDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
                                String savedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d1);

                                DLog.e("iwane", "now d1: " +  nowDate);
                                DLog.e("iwane", "SP  d2: " +  savedDate);


                                // show again only after the saved time has passed
                                if (date.compareTo(d1) > 0) {
                                    mBeaconDialog.show();
                                    beaconSave = true;
                                }
                                else {
                                    // Too early: the dialog is skipped and isShow is freed, while
                                    // mCurrentBeaconModel keeps this beacon, so the callback skips
                                    // it until a different beacon has been handled.
                                    isShow = false;
                                }

                            }
                            else {
                                DLog.e("iwane", "get mBeaconDialog " + newModel.distance);
                                // No stored time means this beacon key has not yet shown a dialog,
                                // so it shows at once.
                                mBeaconDialog.show();
                                beaconSave = true;
                            }


                            // After a dialog is shown, the next allowed show time is stored as
                            // epoch milliseconds: now plus the shop's near_interval or
                            // far_interval in hours. Example: a dialog shown at 10:00 with
                            // near_interval 24 can show again after 10:00 the next day.
                            if (beaconSave) {
                                beaconSave = false;

                                SharedPreferences.Editor editor = dt.edit();
                                Date date = new Date(System.currentTimeMillis());
                                // The Tokyo calendar only performs the hour addition; the stored
                                // value is an absolute instant.
                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);

                                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                                DLog.e("iwane", "now:  " + formatDate.format(date));

                                if (memberKey.equalsIgnoreCase(nearBeaconKey)) {

                                    calendar.setTime(date);
                                    // near_interval must be non-null, because intValue() is called
                                    // on it directly; far_interval below has the same requirement.
                                    calendar.add(Calendar.HOUR, model.near_interval.intValue());

                                    Date mnewDate = calendar.getTime();
                                    editor.putLong(mCurrentBeaconModel.majorID + mCurrentBeaconModel.minorID, mnewDate.getTime());
                                    editor.apply();

                                    DLog.e("iwane", "i save time for near "  + model.near_interval.toString());
                                }
                                else if (memberKey.equalsIgnoreCase(farBeaconKey)) {
                                    calendar.setTime(date);
                                    calendar.add(Calendar.HOUR, model.far_interval.intValue());
                                    Date dateAdd = calendar.getTime();
                                    editor.putLong(mCurrentBeaconModel.majorID + mCurrentBeaconModel.minorID, dateAdd.getTime());
                                    editor.apply();

                                    @SuppressLint("SimpleDateFormat") String savedTime = formatDate.format(dateAdd);
                                    DLog.e("iwane", "i save time for far val "  + model.far_interval.toString());
                                    DLog.e("iwane", "i save time for far "  + savedTime);
                                }

                            }
                        }
                        else {
                            // The background path does not consult or store the show time;
                            // DialogActivity receives the message, the shop id and the range word
                            // under the "beacon" action.
                            Intent i = new Intent(mainActivity, DialogActivity.class);
                            i.putExtra("message", message);
                            i.putExtra("shop_id", shop_id);
                            i.putExtra("range", range[0]);
                            i.setAction("beacon");
                            mainActivity.startActivity(i);
                        }
                    }
                }
            }
        });
    }
    /**
     * The same background-mode update as in onResume, so the library switches scan periods when
     * the app leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (beaconManager != null) {
            beaconManager.setBackgroundMode(Utils.isApplicationSentToBackground(mainActivity));
        }
    }

    /**
     * An "url" extra delivered to the running instance opens in the current tab and marks the app
     * as foreground.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("url")) {
            String url =  intent.getStringExtra("url");
            getCurrentWebviewInTab().loadUrl(url);
            isBackGround = false;
        }
    }

    /**
     * Shows or hides the footer tabs on the UI thread. Going from hidden to shown records url as
     * the shop page and sets the refresh flags of the four non-home tabs, so each reloads on its
     * next visit. Going from shown to hidden blanks those four WebViews and clears mShopUrl.
     */
    public void hideShowFooter(boolean enable, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View tabContent = findViewById(android.R.id.tabcontent);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabContent.getLayoutParams();
                View tabsView = findViewById(android.R.id.tabs);

                // A local variable that shadows the field of the same name; it only records that
                // the footer was just hidden, so the footer colour is applied again at the end.
                boolean isShow = false;

                if (tabsView.getVisibility() == View.GONE && enable) {
                    if (!Utils.DESIGN_ID.equals("")){
                        ColorUtils.changeBaseColorFooter(getMainActivity(), Integer.parseInt(Utils.DESIGN_ID));
                    }
                    mShopUrl = url;
                    GCMIntentService.isMenuRefesh = true;
                    GCMIntentService.isStampRefesh = true;
                    GCMIntentService.isMapRefesh = true;
                    GCMIntentService.isCampaignRefesh = true;
                }

                if ((tabsView.getVisibility() == View.VISIBLE) && (!enable)) {
                    isShow = true;
                    // Each WebView is checked for null, because its tab's activity may not have
                    // created it yet.
                    if (MenuActivity.wvMenu != null) {
                        MenuActivity.wvMenu.setVisibility(View.GONE);
                        MenuActivity.wvMenu.loadUrl("about:blank");
                    }
                    if (StampActivity.wvStamp != null) {
                        StampActivity.wvStamp.setVisibility(View.GONE);
                        StampActivity.wvStamp.loadUrl("about:blank");
                    }

                    if (MapActivity.wvMap != null) {
                        MapActivity.wvMap.setVisibility(View.GONE);
                        MapActivity.wvMap.loadUrl("about:blank");
                    }

                    if (CampaignActivity.wvCampaign != null) {
                        CampaignActivity.wvCampaign.setVisibility(View.GONE);
                        CampaignActivity.wvCampaign.loadUrl("about:blank");
                    }
                    mShopUrl = "";
                }

                // When hidden, the content takes the full height; when shown, the saved footer
                // height is restored as the bottom margin.
                if (!enable) {
                    tabsView.setVisibility(View.GONE);
                    layoutParams.setMargins(0, 0, 0, 0);
                }
                else {
                    // If the footer was hidden before this call, the indicator colours are applied
                    // again after 1000 ms.
                    boolean changeColor = tabsView.getVisibility() == View.GONE;
                    tabsView.setVisibility(View.VISIBLE);
                    layoutParams.setMargins(0, 0, 0, mFooterHeight);
                    if (changeColor) {
                        tabsView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setTabChangeColor(mMyTabHost.getCurrentTab());
                            }
                        }  , 1000);
                    }

                }

                if (isShow && !Utils.DESIGN_ID.equals("")){

                    ColorUtils.changeBaseColorFooter(getMainActivity(), Integer.parseInt(Utils.DESIGN_ID));
                }

            }
        });
    }

    // Badge on the campaign tab
    TextView mTxtBadge = null;
    /**
     * Fetches the campaign badge count and is skipped while no push registration id is known. The
     * URL carries the shop id, the device id and the registration id.
     */
    public void callAPIgetBadge () {
        if (Utils.REGISTRATION_ID.length() == 0) {
            return;
        }
        String url = String.format(Utils.URL_BAGDE, Utils.SHOP_ID, Utils.mIMEI, Utils.REGISTRATION_ID);
        APIUtils.LoadJSON(this,null,url,apiCallBackBadge);
    }

    /**
     * The raw response goes to handleBadgeResult; a failure leaves the badge unchanged.
     */
    private APICallBack apiCallBackBadge = new APICallBack() {
        @Override
        public void uiStart() {
        }

        @Override
        public void uiEnd() {
        }

        @Override
        public void success(String successMessage, int resultCode) {
            Log.e("successString", "successString" + successMessage);
            handleBadgeResult(successMessage);
        }

        @Override
        public void fail(String failMessage) {

        }
    };

    /**
     * Parses the badge count. A response shorter than three characters is ignored and leaves the
     * badge as it is, while a parse error counts as zero, which hides the badge.
     */
    private void handleBadgeResult (String result) {
        int number = 0;
        try {
            if (result.length() < 3) {
                return;
            }
            Gson gson = new Gson();
            BadgeModelResult model = gson.fromJson(result, BadgeModelResult.class);
            number = model.badget;
        } catch (Exception e) {
            e.printStackTrace();
            number = 0;
        }
        final int numberBadge = number;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBadge(numberBadge);
            }
        });
    }

    /**
     * Does nothing if the campaign indicator has no badge view. Zero hides the badge, and any
     * other count is shown capped at 99, so a negative count is shown as it is. Example: 150 shows
     * 99 and 7 shows 7.
     */
    private void setBadge (int number) {
        if (mTxtBadge == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (number == 0) {
                    mTxtBadge.setText("" + number);
                    mTxtBadge.setVisibility(View.GONE);
                }
                else {
                    int displayNumber = number;
                    if (displayNumber > 99) {
                        displayNumber = 99;
                    }
                    mTxtBadge.setText("" + displayNumber);
                    mTxtBadge.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the badge by setting the count to zero.
     */
    public void clearBadge () {
        setBadge(0);
    }

}
