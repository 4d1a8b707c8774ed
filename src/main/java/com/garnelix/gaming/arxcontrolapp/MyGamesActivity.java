package com.garnelix.gaming.arxcontrolapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garnelix.gaming.arxcontrolapp.gamelistchanger.GameListChanger;
import com.garnelix.gaming.arxcontrolapp.gamelistchanger.GameListSorter;
import com.garnelix.gaming.arxcontrolapp.gamelistchanger.SupportedGamesFilter;
import com.garnelix.gaming.arxcontrolapp.gamelistchanger.TextMatchFilter;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.AppletData;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdACPS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.GameData;
import com.garnelix.gaming.arxcontrolapp.pageindicator.DotPageIndicator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

/**
 * Observer receives the connection and catalogue notifications, OnDialogDoneListener receives
 * MessageDialog results keyed by the DLG_TAG_ strings, and OnTouchListener handles taps and drags
 * on the applet bar's show/hide handle.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class MyGamesActivity
        extends FragmentActivity
        implements Observer,
            OnDialogDoneListener,
            View.OnTouchListener
{
    // Keys of every game item map. ExtendedSimpleAdapter binds PIC, NAME, DATE, STATUS and BG to
    // the item views; ID and URL carry the payload handed to the click dialogs; DATE2 is never
    // displayed and exists only as the sort key for GameListSorter.
    public static final String ITEM_GAME_ID     = "game_id";
    public static final String ITEM_GAME_URL    = "game_url";
    public static final String ITEM_GAME_PIC    = "game_pic";
    public static final String ITEM_GAME_NAME   = "game_name";
    public static final String ITEM_GAME_DATE   = "game_date";
    public static final String ITEM_GAME_DATE2  = "game_date2";
    public static final String ITEM_GAME_STATUS = "game_status";
    public static final String ITEM_GAME_BG     = "game_bg";

    private static final String TAG = "MyGamesActivity";

    // Name of the public external storage directory into which SAVESCHEME requests write applet
    // files.
    private static final String DIRECTORY_ARX = "ARX Control";

    /* URL schemes used by the applets to talk to the app */
    private static final String VFSSCHEME = "acapp";
    // None of these scheme strings is a prefix of another, so the startsWith chain in
    // shouldInterceptRequest selects at most one branch for a given URL whatever order the
    // branches are in.
    private static final String CLICKSCHEME = "acclick";
    private static final String LOGSCHEME = "aclog";
    private static final String WARNSCHEME = "acwarn";
    private static final String ERRORSCHEME = "acerror";
    private static final String DONELOADINGSCHEME = "acadl";
    private static final String LOCKSCHEME = "aclockorientation";
    private static final String SAVESCHEME = "acsave";

    private static final int NOT_RESPOND_OFFSET = 80;

    // Tags passed to MessageDialog.show; onDialogDone compares the tag it gets back against these
    // to decide which action to take.
    private static final String DLG_TAG_CONNECTION_LOST = "connection_lost";
    private static final String DLG_TAG_START_BROWSER = "start_browser";
    private static final String DLG_TAG_START_GAME = "start_game";
    private static final String DLG_TAG_FAILED_TO_START_GAME = "failed_to_start_game";

    // SORT_NEXT is not a stored state; setSortType resolves it by toggling between SORT_ALPHABET
    // and SORT_RECENT.
    private static final int SORT_NEXT = 0;
    private static final int SORT_ALPHABET = 1;
    private static final int SORT_RECENT = 2;

    // VIEW_NEXT is likewise resolved by setViewType into a toggle between VIEW_MY_GAMES and
    // VIEW_SUPPORTED_GAMES.
    private static final int VIEW_NEXT = 0;
    private static final int VIEW_MY_GAMES = 1;
    private static final int VIEW_SUPPORTED_GAMES = 2;

    // Slots in mGameListChangers. modifyGameList applies them in index order, so the sorter in
    // slot 0 always runs before the supported filter in slot 1 and the text filter in slot 2.
    private static final int RECENT_CHNAGER = 0;
    private static final int SUPPORT_CHANGER = 1;
    private static final int MATCH_CHANGER = 2;

    private static final int ALPHABET_CHNAGER = 0;

    /** Maximum number of page dots to show for the ViewPager */
    private static final int MAX_VIEW_PAGES = 9;

    // Bundle keys written in onSaveInstanceState and read back in onCreate to restore the view,
    // sort and filter choices.
    private static final String KEY_VIEW_TYPE = "key_view_type";
    private static final String KEY_SORT_TYPE = "key_sort_type";
    private static final String KEY_SUPPORTED_FILTER = "key_supported_filter";

    private ArxControlApp theApp;

    // Games per pager page. 0 means everything on one page; onResume sets it per screen size and
    // orientation and onWindowFocusChanged may refine it from the measured grid.
    private int mItemsPerPage;
    // Page counts computed alongside each pager adapter and fed to updateViewPagerIndicator.
    private int mMyGamesPageCount;
    private int mSupportedGamesPageCount;

    // User choices that survive recreation through the saved instance state.
    private int gamesViewType = VIEW_MY_GAMES;
    private int gamesSortType = SORT_RECENT;
    private boolean gamesSupportedFilter = false;

    // Three changer slots indexed by the _CHANGER constants; a null slot is skipped when the list
    // is modified.
    private GameListChanger mGameListChangers[] = new GameListChanger[3];

    private Context mContext;

    private final int BLANK_GAME_ICON_WIDTH = 48;
    private final int BLANK_GAME_ICON_HEIGHT = 48;
    // Placeholder bitmap used for a game with no icon bytes and as the starting value for applet
    // icons before decoding.
    private final Bitmap mBlankGameIcon = Bitmap.createBitmap(BLANK_GAME_ICON_WIDTH, BLANK_GAME_ICON_HEIGHT, Bitmap.Config.RGB_565);

    /** 
     * Empty ViewPager adapter set before any game list is available,
     * since we always must have an adapter when a ViewPager is shown. 
     */
    private PagerAdapter mNullPagerAdapter;

    // IDs of catalogue games that also appear in the computer's own list. updateMyGameList
    // rebuilds it and updateSupportedGameList excludes those IDs, so the supported list is only
    // current after the my-games list has been built.
    private Set<String> mSupportedGamesInMyGames = new HashSet<String>();

    private PagerAdapter mMyGamesPagerAdapter;
    private PagerAdapter mSupportedGamesPagerAdapter;

    // Fallback from a file extension (including its leading dot) to a MIME type, used when the VFS
    // gives none; filled by initMimeTypeMap.
    private Map<String, String> mMimeTypeMap = new HashMap<String, String>();

    private View mLoadingViewFull;
    private View mLoadingViewMini;
    // Applets currently assigned to the full and mini web views; setWebView assigns them and
    // showMyGamesPage clears the full one.
    private AppletData mFullActiveApplet;
    private AppletData mMiniActiveApplet;
    private WebView mFullWebView;
    private WebView mMiniWebView;
    private RelativeLayout mRLfullWebView;
    private RelativeLayout mRLminiWebView;
    private FrameLayout mMainContainerFL;

    private LinearLayout mMyGamesContainerLL;
    // Set to true when an ACAT_Received message arrives and not reset anywhere in this class;
    // while set, applet log, warning and error URLs are forwarded and the page cache is cleared
    // after each load.
    private boolean mLGSDebugConsoleActive;
    // Y positions of the touch-down and latest move on the show/hide handle, compared against
    // MAX_DRAG_TRIGGER in onTouch.
    private float y1, y2;
    private boolean mInGesture = false;

    // Static, so every instance shares it; it is the inverse of Settings.getAppletSelectorState
    // and decides both where the bar sits and which animations and margins apply.
    static private boolean isAppletContainerOnBottom = true;

    private RelativeLayout rlAppletContainer;
    private ImageView imageViewShowHide;
    private LinearLayout flAppletContatinerTop;
    private HorizontalScrollView hzscroll;
    private LinearLayout appletContainerLL;
    // Display width in pixels, set in onResume. Half of it is the left and right margin of the end
    // items in the selector and the centring offset when scrolling to an item.
    static private int screenWidth = 0;
    // Time of the last interaction with the applet bar; the auto-hide task compares it against
    // APPLET_CONTAINER_TIMEOUT.
    private long lastTime;
    /** Runs the applet bar auto-hide check; its runnable reposts itself until onDestroy. */
    private Handler mAppletContainerHandler;
    // The auto-hide task checks every 1000 ms and hides the bar once 4000 ms have passed without
    // interaction.
    private static final long APPLET_CONTAINER_CHECK_ITERVAL = 1000;
    private static final long APPLET_CONTAINER_TIMEOUT = 4000;
    // Vertical drag distance in pixels on the handle that toggles the bar before the finger is
    // lifted.
    private static final int MAX_DRAG_TRIGGER = 75;
    // Base duration for crossfadeViews: the incoming view fades in over an eighth of it (250 ms)
    // and the outgoing fade is given the whole 2000 ms.
    private long mShortAnimationDuration = 2000;
    // Request code for SettingsActivity; a RESULT_OK answer finishes this activity in
    // onActivityResult.
    private static final int ACTIVITY_REQUEST_CODE = 101;

    private static final String KEY_APPLET_FULLSCREEN_ID = "key_applet_fullscreen_id";
    private static final String KEY_APPLET_MINISCREEN_ID = "key_applet_miniscreen_id";

    // Margin and height values below are in dp and go through getDpi before they reach layout
    // params.
    private static final int FULL_WEB_VIEW_MARGIN = 5;
    private static final int MINI_WEB_VIEW_MARGIN = 5;
    private static final int MINI_WEB_VIEW_HEIGHT_PORT = 90;
    private static final int MINI_WEB_VIEW_HEIGHT_LANDSCAPE = 140;
    private static final int MARGIN_FOR_SHOW_HIDE_BUTTON = 20;
    private static final int MY_GAMES_HEADER_PADDING = 25;
    // True while a mini applet is shown in the selector; updateAppletIndicators recomputes it and
    // updateMultimediaPannelMargins reads it to choose the panel margins.
    private boolean isMultimediaShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theApp = (ArxControlApp)this.getApplicationContext();
        
        // Read before the layout is set up because setAppletContainerParams and the margin code
        // depend on which side the bar is on.
        isAppletContainerOnBottom =
                !Settings.getAppletSelectorState(theApp);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_my_games);

        mContext = this;

        mFullWebView = (WebView) findViewById(R.id.full_web_view);
        mMiniWebView = (WebView) findViewById(R.id.mini_web_view);
        mRLfullWebView = (RelativeLayout) findViewById(R.id.fullWebViewRL);
        mRLminiWebView = (RelativeLayout) findViewById(R.id.miniWebViewRL);
        mMainContainerFL = (FrameLayout) findViewById(R.id.main_container_fl);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_VIEW_TYPE)) {
                gamesViewType = savedInstanceState.getInt(KEY_VIEW_TYPE);
            }

            if (savedInstanceState.containsKey(KEY_SORT_TYPE)) {
                gamesSortType = savedInstanceState.getInt(KEY_SORT_TYPE);
            }

            if (savedInstanceState.containsKey(KEY_SUPPORTED_FILTER)) {
                gamesSupportedFilter = savedInstanceState.getBoolean(KEY_SUPPORTED_FILTER);
            }

            // After recreation both web views start hidden; onResume loads the remembered applets
            // again and they appear once loading completes.
            mFullWebView.setVisibility(View.INVISIBLE);
            mMiniWebView.setVisibility(View.INVISIBLE);
        }

        // Gives the pager an empty adapter before any game list exists.
        initViewPager();

        // The supported-games view is always sorted alphabetically, whatever the saved sort
        // choice; the sorter gets a primary key and a tie-break key, name then date or date then
        // name.
        int sortType = gamesSortType;

        if (gamesViewType == VIEW_SUPPORTED_GAMES) {
            sortType = SORT_ALPHABET;
        }

        switch (sortType) {
            case SORT_ALPHABET:
                mGameListChangers[RECENT_CHNAGER] = new GameListSorter(
                        ITEM_GAME_NAME, ITEM_GAME_DATE2, false, true);
                break;
            case SORT_RECENT:
                mGameListChangers[RECENT_CHNAGER] = new GameListSorter(
                        ITEM_GAME_DATE2, ITEM_GAME_NAME, false, false);
                break;
            default:
                break;
        }

        // On normal-size screens the search view in the activity layout is configured here; the
        // header fragments configure their own search views when they are created.
        if (theApp.screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            SearchView search = (SearchView) findViewById(R.id.id_searchView);
            if (search != null) {
                initSearchView(search);
            }
        }
        
        initMimeTypeMap();

        mMyGamesContainerLL = (LinearLayout)findViewById(R.id.my_games_container_ll);
        mLoadingViewFull = findViewById(R.id.full_loading_view);
        mLoadingViewMini = findViewById(R.id.mini_loading_view);
        mLoadingViewFull.setVisibility(View.GONE);
        mLoadingViewMini.setVisibility(View.GONE);

        // Drains any property sets already waiting in the client's queue so applets loaded later
        // do not miss them.
        this.applyNewPropertySet();
        
        rlAppletContainer = (RelativeLayout) findViewById(R.id.applet_container_rl);
        imageViewShowHide = (ImageView) findViewById(R.id.imageView_show_hide);
        imageViewShowHide.setOnTouchListener(this);

        flAppletContatinerTop = (LinearLayout) findViewById(R.id.top_applet_container_fl);
        hzscroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        appletContainerLL = (LinearLayout) findViewById(R.id.applet_container_ll);
        // The first scroll stores half the width of the first selector item as the applet offset
        // when none is stored yet (0 counts as unset); updateSelectedItemPosition adds it to
        // centre items. Every scroll also refreshes lastTime, postponing auto-hide.
        hzscroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
                public void onScrollChanged() {
                View v = appletContainerLL.getChildAt(0);
                if(Settings.getAppletOffset(theApp) == 0)
                    Settings.setAppletOffset(theApp, v.getWidth()/2);
                updateLastTime();
            }
        });
        lastTime = System.currentTimeMillis();
        final Handler handler = new Handler();
        mAppletContainerHandler = handler; // stopped in onDestroy
        // First check after 4 s, then every second. For example, with the last interaction at t =
        // 10 s, the checks at 11, 12 and 13 s do nothing and the one at 14 s hides the visible
        // bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                if(curTime - lastTime >= APPLET_CONTAINER_TIMEOUT && flAppletContatinerTop.getVisibility() == View.VISIBLE) {
                    buttonShowHideOnClick();
                }
                handler.postDelayed(this, APPLET_CONTAINER_CHECK_ITERVAL);
            }
        }, APPLET_CONTAINER_TIMEOUT);
        // Releases any orientation lock so the activity starts following the sensor.
        lockOrientation(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated gives an empty options menu.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();        
        /*
         * starting from Android 3.2 width and height are deprecated
         * height includes the size of the navigation bar at the bottom
         * we want to use the real screen size
         */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize is used instead of the deprecated width and height getters.
        display.getSize(size);
        screenWidth = size.x;
        /************************************************************/

        theApp.lgsConnection.addObserver(this);
        theApp.supportedGames.addObserver(this);

        /* update WebView objects */
        mFullWebView = (WebView) findViewById(R.id.full_web_view);
        mMiniWebView = (WebView) findViewById(R.id.mini_web_view);
        /******************************************************************************************/

        View myGamesContainer = findViewById(R.id.myGamesContainer);

        // Restores whether the my-games panel was showing, a flag kept on the application object
        // so it outlives this activity.
        if (myGamesContainer != null) {
            if (theApp.isMyGamesShown == true) {
                myGamesContainer.setVisibility(View.VISIBLE);
            } else {
                myGamesContainer.setVisibility(View.INVISIBLE);

            }
        }

        // Normal-size screens use 0, meaning a single page holding all games; larger screens start
        // at 12 in landscape and 14 in portrait until onWindowFocusChanged measures the real grid.
        if (theApp.screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            mItemsPerPage = 0;
        } else {
            if (this.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
            {
                mItemsPerPage = 12;
            } else {
                mItemsPerPage = 14;
            }
        }

        // Keeps the screen on unless the power saver setting is on.
        if (Settings.getPowerSaverOn(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Reopens the applets that were open last. Each minimized applet is first given
        // setAppletStatus(id, false), as the minimize menu item does, so loadApplet sends it to
        // the mini view. Hidden applets are skipped, and an empty string means nothing was open.
        // If getAppletData finds nothing, loadApplet receives null, shows the games page and
        // clears the full-applet setting.
        String lastFullAppletOpen = Settings.getLastFullAppletOpen(mContext); 
        String lastMiniAppletOpen = Settings.getLastMiniAppletOpen(mContext); 
        final Set<String> minimizedAppletList = Settings.getMinimizedAppletsList(mContext);
        final Set<String> hiddenAppletsList = Settings.getHiddenAppletsList(mContext, theApp.lgsConnection.getCurrentServerDisplayName());
        for (String appletId : minimizedAppletList) {
            theApp.lgsConnection.lgsClient.setAppletStatus(appletId, false);
        }
        if (!lastFullAppletOpen.equals("") && hiddenAppletsList.contains(lastFullAppletOpen) == false)
            loadApplet(theApp.lgsConnection.lgsClient.getAppletData(lastFullAppletOpen), false);
        if (!lastMiniAppletOpen.equals("") && hiddenAppletsList.contains(lastMiniAppletOpen) == false)
            loadApplet(theApp.lgsConnection.lgsClient.getAppletData(lastMiniAppletOpen), false);

        // Puts one placeholder item in gridView1 so that onWindowFocusChanged has a child whose
        // row height it can measure.
        updateDummyMyGameList();
        updateAppletList();

        // The handle is rotated 180 when the bar is on the bottom and visible, or on the top and
        // hidden, and 0 otherwise; the handle always sits on the side opposite the bar.
        isAppletContainerOnBottom = !Settings.getAppletSelectorState(theApp);
        int rotationButton = 
            ((isAppletContainerOnBottom && (flAppletContatinerTop.getVisibility() == View.VISIBLE)) || (!isAppletContainerOnBottom && (flAppletContatinerTop.getVisibility() != View.VISIBLE))) ? 180 : 0; 
        int showHideButtonGravity = isAppletContainerOnBottom ? Gravity.TOP : Gravity.BOTTOM;
        int containerGravity = isAppletContainerOnBottom ? Gravity.BOTTOM : Gravity.TOP;
        setAppletContainerParams(isAppletContainerOnBottom, showHideButtonGravity, rotationButton, containerGravity);
        
        updateMultimediaPannelMargins();

        // Update the selected applet position after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSelectedItemPosition();
            }
        }, 70);
        updateMyGamesHeader();
    }

    /**
     * Update the top margin for the My games header if the applet selector is located on top of the screen;
     */
    private void updateMyGamesHeader(){
        // Only when the My games item (selector index 0) is selected: the header row gets a top
        // margin of MY_GAMES_HEADER_PADDING when the bar is at the top, so the bar does not cover
        // it, and no margin otherwise.
        if (Settings.getSelectedAppletID(theApp) == 0){
            RelativeLayout rl = (RelativeLayout)mMyGamesContainerLL.getChildAt(0);
            if (!isAppletContainerOnBottom){
                ((LinearLayout.LayoutParams)rl.getLayoutParams()).setMargins(0, MY_GAMES_HEADER_PADDING, 0, 0);
            }
            else{
                ((LinearLayout.LayoutParams)rl.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
    }

    /**
     * Update the margins of the Multimedia pannels every time a new applet is loaded or the applet selector changes position.
     */
    private void updateMultimediaPannelMargins(){
        // Finds the selected selector item and treats the applet with this id as a special case
        // that moves the bottom padding from the web view panels onto the main container.
        View v = appletContainerLL.getChildAt(Settings.getSelectedAppletID(theApp));
        boolean isKeyDevice = false;
        if (v != null){
            if (v.getTag() != null){
                if (((AppletData)v.getTag()).id.equals("com.garnelix.gKeyApplet")){
                    isKeyDevice = true;
                }
            }
        }
        FrameLayout.LayoutParams fullLP = (FrameLayout.LayoutParams) mRLfullWebView.getLayoutParams();
        FrameLayout.LayoutParams miniLP = (FrameLayout.LayoutParams) mRLminiWebView.getLayoutParams();
        FrameLayout.LayoutParams mainLP = (FrameLayout.LayoutParams) mMainContainerFL.getLayoutParams();
        int miniHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            miniHeight = MINI_WEB_VIEW_HEIGHT_PORT;
        else 
            miniHeight = MINI_WEB_VIEW_HEIGHT_LANDSCAPE;

        // Mini shown, bar at bottom. For example in portrait, a non-special applet gives the full
        // panel a bottom margin of getDpi(90 + 5) = 95 dp so it ends above the mini panel, which
        // itself sits 25 dp up; for the special applet the full margin is 90 + 5 + 5 - 25 = 75 dp
        // and the 25 dp moves to the main container.
        if (isMultimediaShow && isAppletContainerOnBottom){
            fullLP.setMargins(0, 0, 0, getDpi(miniHeight + FULL_WEB_VIEW_MARGIN));
            if (!isKeyDevice){
                miniLP.setMargins(0, 0, 0, getDpi(MY_GAMES_HEADER_PADDING)); 
                mainLP.setMargins(0, 0, 0, 0);
            }
            else{
                miniLP.setMargins(0, 0, 0, 0); 
                fullLP.setMargins(0, 0, 0, getDpi(miniHeight + FULL_WEB_VIEW_MARGIN + MINI_WEB_VIEW_MARGIN - MY_GAMES_HEADER_PADDING)); 
                mainLP.setMargins(0, 0, 0, getDpi(MY_GAMES_HEADER_PADDING));
            }

        }
        else if (!isMultimediaShow && !isAppletContainerOnBottom){
            miniLP.setMargins(0, 0, 0, 0); 
            fullLP.setMargins(0, getDpi(MY_GAMES_HEADER_PADDING), 0, 0); 
            mainLP.setMargins(0, 0, 0, 0);
        }
        else if (!isMultimediaShow && isAppletContainerOnBottom){
            miniLP.setMargins(0, 0, 0, 0); 
            fullLP.setMargins(0, 0, 0, getDpi(MY_GAMES_HEADER_PADDING)); 
            mainLP.setMargins(0, 0, 0, getDpi(MY_GAMES_HEADER_PADDING));
            if (!isKeyDevice){
                fullLP.setMargins(0, 0, 0, getDpi(MY_GAMES_HEADER_PADDING)); 
                mainLP.setMargins(0, 0, 0, 0);
            }
            else{
                fullLP.setMargins(0, 0, 0, 0); 
                mainLP.setMargins(0, 0, 0, getDpi(MY_GAMES_HEADER_PADDING));
            }
        }
        else{
            miniLP.setMargins(0, 0, 0, 0); 
            fullLP.setMargins(0, getDpi(MY_GAMES_HEADER_PADDING), 0, getDpi(miniHeight + FULL_WEB_VIEW_MARGIN - MY_GAMES_HEADER_PADDING)); 
            mainLP.setMargins(0, 0, 0, 0);
        }
        // Margins changed through getLayoutParams only take effect once the params are set back on
        // the views.
        mRLfullWebView.setLayoutParams(fullLP); 
        mMainContainerFL.setLayoutParams(mainLP);
        mRLminiWebView.setLayoutParams(miniLP); 
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null checks let onPause run even when the application fields were never set up.
        if (theApp != null) {
            if (theApp.lgsConnection != null) {
                theApp.lgsConnection.deleteObserver(this);
            }

            if (theApp.supportedGames != null) {
                theApp.supportedGames.deleteObserver(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the self-reposting auto-hide task; without this it would keep rescheduling
        // itself and touching the views of a destroyed activity.
        mAppletContainerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            ViewPager vp = (ViewPager) findViewById(R.id.game_list_pager);

            // Rows per page come from the pager height divided by the first grid child's height,
            // e.g. 600 px / 140 px = 4 rows; with 3 columns that makes 12 items per page. A
            // single-column grid keeps the earlier value.
            int viewPagerHeight = vp.getMeasuredHeight();

            GridView gv = (GridView) findViewById(R.id.gridView1);

            if (gv != null) {
                int mRow = viewPagerHeight / gv.getChildAt(0).getMeasuredHeight();
                int mColumn = gv.getNumColumns();

                if (mColumn != 1) {
                    mItemsPerPage = mRow * mColumn;
                }

                // Reapplies the current view so the pager adapter is rebuilt with the new
                // items-per-page value.
                setViewType(gamesViewType);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current view, sort and filter state
        outState.putInt(KEY_VIEW_TYPE, gamesViewType);
        outState.putInt(KEY_SORT_TYPE, gamesSortType);
        outState.putBoolean(KEY_SUPPORTED_FILTER, gamesSupportedFilter);

        // Applet IDs are saved only when an applet is active in the matching view.
        if (mFullActiveApplet != null) {
            outState.putString(KEY_APPLET_FULLSCREEN_ID, mFullActiveApplet.id);
        }
        if (mMiniActiveApplet != null) {
            outState.putString(KEY_APPLET_MINISCREEN_ID, mMiniActiveApplet.id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE:
                // SettingsActivity answering RESULT_OK closes this activity; any other result
                // leaves it open.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates the full and mini active applet indicators in the applet selector.
     */
    private void updateAppletIndicators() {
        boolean isMiniApplet;
        // Cleared first and set again only if some mini applet is marked active in the loop below.
        isMultimediaShow = false;
        LinearLayout apll = (LinearLayout)findViewById(R.id.applet_container_ll);

        // Child 0 is the My games item, which has no AppletData tag; its full indicator shows when
        // no full applet is active, and in that case the selected index also goes back to 0.
        View indicator0 = apll.getChildAt(0).findViewById(R.id.full_active_applet_indicator);
        if (mFullActiveApplet != null) {
            indicator0.setVisibility(View.INVISIBLE);
        } else {
            indicator0.setVisibility(View.VISIBLE);
            Settings.setSelectedAppletID(theApp, 0);
            updateMyGamesHeader();
        }

        int count = apll.getChildCount();

        // Starts at 1 because every later child is an applet item tagged with its AppletData.
        for (int index = 1; index < count; ++index) {
            View v = apll.getChildAt(index);
            ImageView miniIndicator = (ImageView)v.findViewById(R.id.mini_active_applet_indicator);
            ImageView fullIndicator = (ImageView)v.findViewById(R.id.full_active_applet_indicator);

            AppletData ad = (AppletData) v.getTag();

            isMiniApplet = (ad.flags & LgsConnection.GPA_FLAGS_MINI_APPLET) != 0;

            // Mini-only or minimized applets can only carry the mini indicator, shown when that
            // applet is the active mini one; a full-state applet carries the full indicator when
            // it is the active full applet, and its index becomes the selected selector position.
            if (isMiniApplet || ad.isCurrentlyInFullState == false) {
                if (mMiniActiveApplet != null && mMiniActiveApplet.id.equals(ad.id)) {
                    fullIndicator.setVisibility(View.INVISIBLE);
                    miniIndicator.setVisibility(View.VISIBLE);
                    isMultimediaShow = true;
                } else {
                    fullIndicator.setVisibility(View.INVISIBLE);
                    miniIndicator.setVisibility(View.INVISIBLE);
                }
            } else if (ad.isCurrentlyInFullState) {
                if (isMiniApplet == false &&
                        mFullActiveApplet != null &&
                        mFullActiveApplet.id.equals(ad.id))
                {    
                    miniIndicator.setVisibility(View.INVISIBLE);
                    fullIndicator.setVisibility(View.VISIBLE);
                    Settings.setSelectedAppletID(theApp, index);
                } else {    
                    fullIndicator.setVisibility(View.INVISIBLE);
                    miniIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                fullIndicator.setVisibility(View.INVISIBLE);
                miniIndicator.setVisibility(View.INVISIBLE);
            }
        }
        // Runs last because the margins depend on isMultimediaShow as computed by the loop above.
        updateMultimediaPannelMargins();
    }

    private void updateSelectedItemPosition(){
        // Scrolls so the selected item ends up about centred: with x = 900, screenWidth = 1080 and
        // offset = 60 it scrolls to 900 - 540 + 60 = 420.
        int id = Settings.getSelectedAppletID(theApp);
        int offset = Settings.getAppletOffset(theApp);
        View v = appletContainerLL.getChildAt(id);
        if (v != null)
            hzscroll.scrollTo((int)v.getX() - screenWidth/2 + offset,  0);
    }


    /**
     * Loads and starts an applet in a WebView.
     * 
     * @param ad<br>
     *            AppletData pertaining to the applet that is to start
     *            
     * @param reload<br>
     *            Whether to load the applet again even if it is already active
     */
    private void loadApplet(AppletData ad, boolean reload) {
        AppletData oldAd;
        boolean isMiniscreen = false;

        // A missing applet falls back to the games page and forgets the last full applet.
        if (ad == null) {
            showMyGamesPage();
            Settings.setLastFullAppletOpen(mContext, "");
            return;
        }

        /* Decide which web view (full vs mini) this applet will be displayed in */
        isMiniscreen = (ad.flags & LgsConnection.GPA_FLAGS_MINI_APPLET) != 0 || ad.isCurrentlyInFullState == false;

        if (isMiniscreen) {
            oldAd = mMiniActiveApplet;
        } else {
            oldAd = mFullActiveApplet;
        }

        // Replacing the full applet with a different one tells the server the old one went to the
        // background.
        if (oldAd != null &&
                isMiniscreen == false &&
                oldAd.id.equals(ad.id) == false)
        {
            theApp.lgsConnection.sendAPBG(oldAd.id);
        }

        // A full applet covers the games page, so that page is hidden first.
        if (isMiniscreen == false) {
            hideMyGamesPage();
        }

        // Choosing the mini applet that is already showing closes the mini view, so a second tap
        // on it works as a toggle.
        if (isMiniscreen && oldAd != null && oldAd.id.equals(ad.id)) {
            setWebView(null, false);
            Settings.setLastMiniAppletOpen(mContext, "");
        } else if (mFullActiveApplet == null ||
                mFullActiveApplet.id.equals(ad.id) == false ||
                reload == true)
        {
            // Loads the applet and remembers it so onResume can reopen it; reload forces this even
            // when the same full applet is already loaded.
            setWebView(ad, isMiniscreen == false);
            if (isMiniscreen)
                Settings.setLastMiniAppletOpen(mContext, ad.id);
            else
                Settings.setLastFullAppletOpen(mContext, ad.id);
        }

        // Reloads are triggered by server updates and leave the selector indicators untouched.
        if (reload == false) {
            updateAppletIndicators();
        }
    }

    /**
     * This function rebuilds the list of applets in the applet selector.
     * Hidden applets and applets whose index file is not available are skipped,
     * removed applets are closed and a newly added applet is opened.
     */
    @SuppressLint("InflateParams")
    private void updateAppletList() {
        int childCount;
        // A null list from the client leaves the current selector as it is.
        final AppletData[] ads = theApp.lgsConnection.lgsClient.getAppletList();

        if (ads != null) {
            Set<String> hiddenApplets = Settings.getHiddenAppletsList(this, theApp.lgsConnection.getCurrentServerDisplayName());

            LayoutInflater li = (LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout apll = (LinearLayout)findViewById(R.id.applet_container_ll);

            AppletData newComerAppletData = null;
            boolean firstRun = false;

            // IDs of the applets shown before this rebuild; the My games item has no tag and is
            // not counted.
            Set<String> oldAppletList = new HashSet<String>();

            childCount = apll.getChildCount();

            if (childCount > 0) {
                for (int i = 0; i < childCount; ++i) {
                    View childView = apll.getChildAt(i);
                    AppletData ad = (AppletData) childView.getTag();

                    if (ad != null) {
                        oldAppletList.add(ad.id);
                    }
                }
            }

            // With no previous applets nothing counts as newly added, so opening the selector for
            // the first time does not open an applet on its own.
            if (oldAppletList.size() == 0) {
                firstRun = true;
            }

            // The selector is rebuilt from scratch each time, with My games as child 0.
            apll.removeAllViews();

            final View aivG = li.inflate(R.layout.applet_item_view, null);

            final ImageView ivIcon = (ImageView) aivG.findViewById(R.id.applet_pic);
            final TextView tvName = (TextView) aivG.findViewById(R.id.applet_name);

            tvName.setText(getResources().getString(R.string.title_my_games));
            ivIcon.setImageResource(R.drawable.games_my_games);
            // Tapping My games shows the games page, refreshes the indicators, unlocks orientation
            // and centres the item in the scroll view.
            aivG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateLastTime();
                    showMyGamesPage();
                    updateAppletIndicators();
                    lockOrientation(false);
                    hzscroll.scrollTo((int)v.getX() - screenWidth/2 + Settings.getAppletOffset(theApp),  0);
                }
            });

            apll.addView(aivG);

            for (AppletData ad : ads) {

                // Decides which index file the applet would open with, so the VFS check below
                // looks for the file that would actually load.
                boolean isMiniapplet = false;
                if ( (ad.flags & LgsConnection.GPA_FLAGS_MINI_APPLET) != 0 || ad.isCurrentlyInFullState == false) { 
                    isMiniapplet = true;
                }

                // An applet is listed only if it is allowed on this device class (the phone flag
                // excludes phones, the tablet flag excludes tablets), is not hidden for this
                // server and has its index file in the VFS.
                if (((ad.flags & LgsConnection.GPA_FLAGS_NOT_SUPPORT_PHONE) == 0 || theApp.isPhoneSize == false) &&
                    ((ad.flags & LgsConnection.GPA_FLAGS_NOT_SUPPORT_TABLET) == 0 || theApp.isPhoneSize == true) && 
                    hiddenApplets.contains(ad.id) == false &&
                    theApp.lgsConnection.lgsClient.getDataFromVFST(ad.id, isMiniapplet ? ad.indexMiniFile : ad.indexFile) != null)
                {
                    // IDs still present are taken out of oldAppletList, so what is left at the end
                    // are removed applets; the first ID not seen before becomes the applet opened
                    // automatically.
                    if (firstRun == false) {
                        if (oldAppletList.contains(ad.id)) {
                            oldAppletList.remove(ad.id);
                        } else {
                            if (newComerAppletData == null) {
                                newComerAppletData = ad;
                            }
                        }
                    }

                    final View aiv = li.inflate(R.layout.applet_item_view, null);

                    ImageView ivIcon1 = (ImageView)aiv.findViewById(R.id.applet_pic);
                    TextView tvName1 = (TextView)aiv.findViewById(R.id.applet_name);
                    tvName1.setText(ad.name);
                    // Icon bytes are looked up by the SHA string in ad.icon; a
                    // NullPointerException during the lookup is logged and the blank icon is kept.
                    Bitmap bmp = mBlankGameIcon;
                    if (ad != null && ad.icon != null && theApp.lgsConnection.lgsClient != null)
                    {
                        try {
                            bmp = BitmapFactory.decodeByteArray(
                                theApp.lgsConnection.lgsClient.getFileFromSha(new String(ad.icon)),
                                0, theApp.lgsConnection.lgsClient.getFileSizeFromSha(new String(ad.icon)));
                        } catch (NullPointerException e) {
                            Log.e(TAG, "Could not load icon for applet :" + ad.id);
                        }
                    }
                    ivIcon1.setImageBitmap(bmp);
                    // The AppletData tag is what updateAppletIndicators,
                    // updateMultimediaPannelMargins and the click handlers read back from the item
                    // view.
                    aiv.setTag(ad);
                    aiv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppletData ad = (AppletData) aiv.getTag();
                                loadApplet(ad, false);
                                lockOrientation(false);
                                hzscroll.scrollTo((int)v.getX() - screenWidth/2 + Settings.getAppletOffset(theApp),  0);
                            }
                        });

                    aiv.setLongClickable(true);
                    // A long press opens a menu headed by the applet name with Hide and, only for
                    // dual-state applets on non-phone screens, a minimize or maximize item titled
                    // from the applet's current state.
                    aiv.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AppletData ad = (AppletData)aiv.getTag();
                                PopupMenu popup = new PopupMenu(mContext, v);
                                MenuInflater inflater = popup.getMenuInflater();
                                Menu popupMenu = popup.getMenu();

                                inflater.inflate(R.menu.applet_popover_menu, popupMenu);

                                popupMenu.findItem(R.id.popover_applet_name_item).setTitle(ad.name);

                                MenuItem miniMaxItem = popupMenu.findItem(R.id.popover_minimaxi_item); 

                                if ((ad.flags & LgsConnection.GPA_FLAGS_DUAL_STATE) != 0 && theApp.isPhoneSize == false)
                                {
                                    if (ad.isCurrentlyInFullState) {
                                        miniMaxItem.setTitle(R.string.popover_mini_applet);
                                    } else {
                                        miniMaxItem.setTitle(R.string.popover_maxi_applet);
                                    }
                                    miniMaxItem.setVisible(true);
                                } else {
                                    miniMaxItem.setVisible(false);
                                }

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Hiding stores the ID in the per-server hidden list
                                            // and rebuilds the selector, which drops the item; if
                                            // the applet was active, the removed-applet handling
                                            // closes its view.
                                            if (item.getItemId() == R.id.popover_hide_item) {
                                                Settings.addHiddenAppletToList(mContext,theApp.lgsConnection.getCurrentServerDisplayName(), ad.id);
                                                updateAppletList();
                                            }

                                            if (item.getItemId() == R.id.popover_minimaxi_item) {
                                                // Minimize: the applet is marked non-full and saved
                                                // as minimized. If it was the active full applet,
                                                // showMyGamesPage clears the full view and
                                                // loadApplet then opens it in the mini view.
                                                if (item.getTitle().equals(getString(R.string.popover_mini_applet))) {
                                                    theApp.lgsConnection.lgsClient.setAppletStatus(ad.id, false);
                                                    Settings.addMinimizeAppletToList(mContext, ad.id);
                                                    if (mFullActiveApplet != null && mFullActiveApplet.id.equals(ad.id)) {
                                                        showMyGamesPage();
                                                        loadApplet(ad, false);
                                                    }
                                                    updateAppletIndicators();
                                                } else if (item.getTitle().equals(getString(R.string.popover_maxi_applet))) {
                                                    if (mMiniActiveApplet != null && mMiniActiveApplet.id.equals(ad.id)) {
                                                        loadApplet(ad, false);
                                                        theApp.lgsConnection.lgsClient.setAppletStatus(ad.id, true);
                                                        loadApplet(ad, false);
                                                    }
                                                    theApp.lgsConnection.lgsClient.setAppletStatus(ad.id, true);
                                                    Settings.removeMinimizeAppletToList(mContext, ad.id);
                                                    updateAppletIndicators();
                                                }
                                            }

                                            // Returning false leaves the menu to its default item
                                            // handling after this listener.
                                            return false;
                                        }
                                    });
                                popup.show();

                                return true;
                            }
                        });

                    apll.addView(aiv);
                }
            }

            ((LinearLayout.LayoutParams)apll.getChildAt(0).getLayoutParams()).leftMargin = screenWidth/2;
            ((LinearLayout.LayoutParams)apll.getChildAt(apll.getChildCount() - 1).getLayoutParams()).rightMargin= screenWidth/2;

            // Applets that were shown before but are no longer listed have their open view closed;
            // a full one also brings back the games page.
            if (oldAppletList.size() > 0) {
                for (String appletId : oldAppletList) 
                {    
                    if (mMiniActiveApplet != null && appletId.equals(mMiniActiveApplet.id)) {
                        setWebView(null, false);
                    } else if (mFullActiveApplet != null && appletId.equals(mFullActiveApplet.id)) {
                        showMyGamesPage();
                        setWebView(null, true);
                    }
                }
            }

            // A newly added applet is opened at once, choosing the view by the mini flag alone.
            if (newComerAppletData != null) {
                if ((newComerAppletData.flags & LgsConnection.GPA_FLAGS_MINI_APPLET) != 0) {
                    setWebView(newComerAppletData, false);
                } else {
                    setWebView(newComerAppletData, true);
                }
            }

            updateAppletIndicators();
        }
    }

    /* 
     * Show My games view and hide the full web view
     */
    private void showMyGamesPage() {
        // Hiding the full view also sends the background message for the active full applet,
        // clears it and forgets it as the last one opened; when the full view is not visible only
        // the games page is shown.
        this.findViewById(R.id.myGamesContainer).setVisibility(View.VISIBLE);
        mLoadingViewFull.setVisibility(View.INVISIBLE);
        theApp.isMyGamesShown = true;

        if (mFullWebView.getVisibility() == View.VISIBLE) {
            mFullWebView.setVisibility(View.INVISIBLE);
            if (mFullActiveApplet != null) {
                theApp.lgsConnection.sendAPBG(mFullActiveApplet.id);
                mFullWebView.setTag(null);
                mFullActiveApplet = null;
            }
            Settings.setLastFullAppletOpen(mContext, "");
        }
    }


    private void hideMyGamesPage() {
        // Goes through runOnUiThread so it may be called from code that is not running on the UI
        // thread.
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.myGamesContainer).setVisibility(View.INVISIBLE);
                    theApp.isMyGamesShown = false;
                }
            });
    }

    /**
     * Initializes the ViewPager where all games are held.
     * 
     */
    private void initViewPager() {
        // One item per page and null lists; this adapter only keeps the pager valid until a real
        // list exists.
        mNullPagerAdapter = new GameListPagerAdapter(getSupportFragmentManager(), null, null, 1);

        ViewPager vpGameList = (ViewPager) findViewById(R.id.game_list_pager);
        vpGameList.setAdapter(mNullPagerAdapter);
        final DotPageIndicator pi = (DotPageIndicator) findViewById(R.id.dotPageIndicator1);
        if (pi != null) {
            // Page changes are forwarded to the dot indicator only when the layout contains one.
            vpGameList.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                   pi.onPageSelected(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels)
                {
                   pi.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                   pi.onPageScrollStateChanged(state);
                }
            });
        }
    }

    /**
     * 
     * Set the view type to show all games or supported games only.
     * 
     * @param viewType<br>
     *            View type of games. It can be VIEW_NEXT, VIEW_MY_GAMES or VIEW_SUPPORTED_GAMES.
     *            <b>VIEW_NEXT</b><br>
     *            Switch between my games and supported games.<br>
     *            <b>VIEW_MY_GAMES</b><br>
     *            Show the games of the connected computer.<br>
     *            <b>VIEW_SUPPORTED_GAMES</b><br>
     *            Show the supported games.
     * 
     */
    private void setViewType(int viewType) {
        ViewPager vpGameList = (ViewPager) findViewById(R.id.game_list_pager);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (viewType) {
            case VIEW_MY_GAMES:
            case VIEW_SUPPORTED_GAMES:
                gamesViewType = viewType;
                break;

            case VIEW_NEXT:
                gamesViewType = (gamesViewType == VIEW_MY_GAMES) ? VIEW_SUPPORTED_GAMES : VIEW_MY_GAMES;
                break;

            default:
                break;
        }

        // Any text filter is dropped on a view switch; the header fragment created below starts
        // with an empty search field.
        if (mGameListChangers[MATCH_CHANGER] != null) {
            mGameListChangers[MATCH_CHANGER] = null;
        }

        // As in onCreate, the supported-games view forces alphabetical sorting without changing
        // gamesSortType.
        int sortType = gamesSortType;

        if (gamesViewType == VIEW_SUPPORTED_GAMES) {
            sortType = SORT_ALPHABET;
        }

        switch (sortType) {
            case SORT_ALPHABET:
                mGameListChangers[RECENT_CHNAGER] = new GameListSorter(
                        ITEM_GAME_NAME, ITEM_GAME_DATE2, false, true);
                break;
            case SORT_RECENT:
                mGameListChangers[RECENT_CHNAGER] = new GameListSorter(
                        ITEM_GAME_DATE2, ITEM_GAME_NAME, false, false);
                break;
            default:
                break;
        }

        switch (gamesViewType) {

            case VIEW_MY_GAMES:
                updateMyGameList();

                // The adapter is null until a list has been built (for example while the client
                // has no game list), in which case the pager keeps its previous adapter.
                if (mMyGamesPagerAdapter != null) {
                    vpGameList.setAdapter(mMyGamesPagerAdapter);
                }

                // Swapping the header fragment recreates its controls, whose onCreateView wires
                // them back to this activity.
                ft.replace(R.id.fragment_container,
                        HeaderFragment.newInstance(R.layout.fragment_my_games_header)).commit();

                updateViewPagerIndicator(mMyGamesPageCount);
                break;

            case VIEW_SUPPORTED_GAMES:
                updateSupportedGameList();

                if (mSupportedGamesPagerAdapter != null) {
                    vpGameList.setAdapter(mSupportedGamesPagerAdapter);
                }

                ft.replace(R.id.fragment_container,
                        HeaderFragment.newInstance(R.layout.fragment_supported_games_header)).commit();

                updateViewPagerIndicator(mSupportedGamesPageCount);
                break;
        }
    }

    /**
     * 
     * Set the sort type of list of games.
     * 
     * @param sortType<br>
     *            Sort type of games. It can be SORT_NEXT, SORT_ALPHABET or SORT_RECENT.
     *            <b>SORT_NEXT</b>
     *            Switch between alphabetical and most recent sorting orders.
     *            <b>SORT_ALPHABET</b>
     *            Sort games in alphabetical order.
     *            <b>SORT_RECENT</b>
     *            Sort games in order of recently played to least recently played.
     * 
     */
    private void setSortType(int sortType) {
        // The sort button belongs to the current header fragment, so this needs a header layout
        // that contains it.
        ImageView sortGamesView = (ImageView) findViewById(R.id.id_games_toggle_button);

        switch (sortType) {
            case SORT_ALPHABET:
            case SORT_RECENT:
                gamesSortType = sortType;
                break;

            case SORT_NEXT:
                gamesSortType = (gamesSortType == SORT_ALPHABET) ? SORT_RECENT : SORT_ALPHABET;
                break;

            default:
                break;
        }

        if (gamesSortType == SORT_ALPHABET) {
            sortGamesView.setImageResource(R.drawable.games_sort_alpha_2x_toggle_button);
            // Installing the sorter through updateListChanger also rebuilds the current view and
            // resets the dots.
            updateListChanger(RECENT_CHNAGER, new GameListSorter(
                    ITEM_GAME_NAME, ITEM_GAME_DATE2, false, true));
        } else {
            sortGamesView.setImageResource(R.drawable.games_sort_lastplayed_2x_toggle_button);
            updateListChanger(RECENT_CHNAGER, new GameListSorter(
                    ITEM_GAME_DATE2, ITEM_GAME_NAME, false, false));
        }
    }

    /**
     * 
     * Apply a new sorting method for list of games.
     * 
     * @param index<br>
     *            The index in mGameListChangers to apply new sorting method<br>            
     *            <i>RECENT_CHNAGER = 0 <br>            
     *            SUPPORT_CHANGER = 1 <br>            
     *            MATCH_CHANGER = 2 </i><br>            
     *            
     *            
     * @param changer<br>
     *            A new changer such as GameListSorter, SupportedGamesFilter or TextMatchFilter
     * 
     */
    private void updateListChanger(int index, GameListChanger changer) {
        ViewPager vpGameList = (ViewPager) findViewById(R.id.game_list_pager);
        // Rebuilds whichever view is showing with the changer in place. Passing the changer
        // already in a slot, as update() does, just rebuilds.
        this.mGameListChangers[index] = changer;

        if (gamesViewType == VIEW_MY_GAMES) {
            updateMyGameList();
            vpGameList.setAdapter(mMyGamesPagerAdapter);
            updateViewPagerIndicator(mMyGamesPageCount);
        } else {
            updateSupportedGameList();
            vpGameList.setAdapter(mSupportedGamesPagerAdapter);  
            updateViewPagerIndicator(mSupportedGamesPageCount);
        }
    }
    
    private void updateViewPagerIndicator(int pageCount) {
        DotPageIndicator pi = (DotPageIndicator) findViewById(R.id.dotPageIndicator1);

        if (pi != null) {
            // The indicator is hidden for zero or one page. Above that the dots are capped at
            // MAX_VIEW_PAGES: 20 pages give a page count of 20 drawn with 9 dots, starting at page
            // 0.
            if (pageCount <= 1) {
                pi.setVisibility(View.INVISIBLE);
            } else {
                pi.setVisibility(View.VISIBLE);
                pi.setPageCount(pageCount);
                pi.setPageIndex(0);
                pi.setDotCount(Math.min(pageCount, MAX_VIEW_PAGES));
            }
        }
    }

    private void updateDummyMyGameList() {
        // A single throwaway item with the same keys and view bindings as a real game, so the grid
        // has one child to measure.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();

        item.put(ITEM_GAME_ID, "fake_game_id");
        item.put(ITEM_GAME_PIC, Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565));
        item.put(ITEM_GAME_NAME, "fake_game_name");
        item.put(ITEM_GAME_DATE, "fake_game_date");
        item.put(ITEM_GAME_STATUS, R.drawable.games_glogo);
        item.put(ITEM_GAME_BG, R.drawable.games_gamebox_glow);
        list.add(item);

        SimpleAdapter adapter = new ExtendedSimpleAdapter(this,
                list, R.layout.games_item_view,
                new String[] { ITEM_GAME_PIC, ITEM_GAME_NAME, ITEM_GAME_DATE,
                ITEM_GAME_STATUS, ITEM_GAME_BG },
                new int[] { R.id.game_list_pic, R.id.game_list_name, R.id.game_list_date, 
                R.id.game_list_sta, R.id.game_list_bg }, null);

        GridView gv = (GridView) findViewById(R.id.gridView1);
        gv.setAdapter(adapter);
    }

    /**
     * 
     * This function rebuilds the list of games of the connected computer.
     * 
     */
    private void updateMyGameList() {
        // Started empty so that games removed since the last build no longer exclude catalogue
        // entries.
        mSupportedGamesInMyGames = new HashSet<String>();
        // A null game list leaves the previous adapter and page count as they were.
        GameData[] gds = theApp.lgsConnection.lgsClient.getGameList();

        if (gds != null) {
            Set<String> hiddenGameList = Settings.getHiddenGameList(this, theApp.lgsConnection.getCurrentServerDisplayName());

            // The first format is shown to the user; the second puts year, month and day first and
            // is what the sorter compares.
            SimpleDateFormat formatter1 = new SimpleDateFormat("M/dd/yy", Locale.getDefault());
            /* COMPARISON STYLE FOR SORTING */
            SimpleDateFormat formatter2 =
                new SimpleDateFormat("yyyy/MM/dd/hh/mm/ss", Locale.getDefault());

            final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            for (GameData gd : gds) {
                // Games hidden for the current server are left out entirely, so no changer or page
                // count sees them.
                if (hiddenGameList.contains(gd.gameID)) {
                    continue;
                }

                HashMap<String, Object> item = new HashMap<String, Object>();

                item.put(ITEM_GAME_ID, gd.gameID);

                Bitmap bmp = mBlankGameIcon;

                if (gd.iconImage != null) {
                    bmp = BitmapFactory.decodeByteArray(gd.iconImage, 0, gd.iconImage.length);
                }

                item.put(ITEM_GAME_PIC, bmp);

                item.put(ITEM_GAME_NAME, Utils.convTitle(gd.title));
                item.put(ITEM_GAME_DATE, (gd.date == null) ? "" : formatter1.format(gd.date));
                item.put(ITEM_GAME_DATE2, (gd.date == null) ? "" : formatter2.format(gd.date));

                // A game counts as supported if it is in the downloaded catalogue or reports
                // sdkEnabled. A null status leaves the logo empty, which is also what
                // SupportedGamesFilter tests through ITEM_GAME_STATUS.
                boolean isNewlySupported = theApp.supportedGames.items.containsKey(gd.gameID);
                boolean isSupported = isNewlySupported | gd.sdkEnabled;
                item.put(ITEM_GAME_STATUS, isSupported ? R.drawable.games_glogo : null);

                if (isSupported) {
                    mSupportedGamesInMyGames.add(gd.gameID);
                }

                // Running games get the glow background, and the click listener relies on this
                // resource to tell running games apart.
                item.put(ITEM_GAME_BG, gd.running ? R.drawable.games_gamebox_glow
                            : R.drawable.games_gamebox);

                list.add(item);
            }

            // The changers reorder and filter the list in place before the adapter is made, so the
            // list the click listener reads is the one being displayed.
            modifyGameList(list, mGameListChangers);

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    // Only games with the plain background, that is not running, offer to start;
                    // the game ID is passed to the dialog and returns as arg1 in onDialogDone.
                    if ((Integer)list.get(position).get(ITEM_GAME_BG) == R.drawable.games_gamebox)
                    {
                        MessageDialog dlg = MessageDialog.newInstance(
                                getResources().getString(R.string.title_start_game),
                                getResources().getString(R.string.question_start_game),
                                -1,
                                R.string.ok,
                                R.string.cancel,
                                (String) list.get(position).get(ITEM_GAME_ID),
                                0);

                        dlg.show(getSupportFragmentManager().beginTransaction(), DLG_TAG_START_GAME);
                    }
                }
            };

            // With mItemsPerPage 0 the page holds the whole list, and at least 1 so an empty list
            // still gets a valid page size.
            mMyGamesPagerAdapter = new GameListPagerAdapter(
                    getSupportFragmentManager(),
                    list, listener, 
                    (mItemsPerPage == 0) ? ((list.size() != 0) ? list.size() : 1) : mItemsPerPage);

            // Ceiling division: 30 games at 12 per page give (30 + 11) / 12 = 3 pages; an empty
            // list gives 0, which hides the indicator.
            mMyGamesPageCount =
                (mItemsPerPage == 0) ? 1 : ((list.size() + mItemsPerPage - 1) / mItemsPerPage);
        }
    }

    /**
     * Update the list of supported games that are not among the games of the connected computer
     * 
     */  
    private void updateSupportedGameList() {
        Map<String, SupportedGames.GameData> items = theApp.supportedGames.items;

        if (items != null) {
            final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            for (String gId : items.keySet()) {
                SupportedGames.GameData gd = items.get(gId);

                // Catalogue games already in the computer's list are skipped, so the two views
                // never show the same game.
                if (mSupportedGamesInMyGames.contains(gId)) {
                    continue;
                }

                HashMap<String, Object> item = new HashMap<String, Object>();

                // The catalogue URL is the click payload and is opened in a browser if the user
                // confirms.
                item.put(ITEM_GAME_URL, gd.url);
                item.put(ITEM_GAME_PIC, gd.icon);
                item.put(ITEM_GAME_NAME, Utils.convTitle(gd.title));
                // Catalogue entries have no play date, so both date keys are null.
                item.put(ITEM_GAME_DATE, null);
                item.put(ITEM_GAME_DATE2, null);
                item.put(ITEM_GAME_STATUS, R.drawable.games_glogo);
                item.put(ITEM_GAME_BG, R.drawable.games_gamebox);

                list.add(item);
            }

            modifyGameList(list, mGameListChangers);

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    MessageDialog dlg = MessageDialog.newInstance(
                            getResources().getString(R.string.title_start_browser),
                            getResources().getString(R.string.question_start_browser),
                            -1,
                            R.string.ok,
                            R.string.cancel,
                            (String) list.get(position).get(ITEM_GAME_URL),
                            0);

                    dlg.show(getSupportFragmentManager().beginTransaction(), DLG_TAG_START_BROWSER);
                }
            };

            mSupportedGamesPagerAdapter = new GameListPagerAdapter(
                    getSupportFragmentManager(),
                    list, listener,
                    (mItemsPerPage == 0) ? ((list.size() != 0) ? list.size() : 1) : mItemsPerPage);

            mSupportedGamesPageCount =
                    (mItemsPerPage == 0) ? 1 : ((list.size() + mItemsPerPage - 1) / mItemsPerPage);
        }

        // The header fragment is replaced even when the catalogue is null, picking the header that
        // matches the current view.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, HeaderFragment.newInstance((gamesViewType == VIEW_SUPPORTED_GAMES) ?
                R.layout.fragment_supported_games_header : R.layout.fragment_my_games_header)).commit();
    }

    /**
     * 
     * Set the search view.
     * 
     * @param search <br>
     *            search specifies SearchView class
     *            
     */
    private void initSearchView(SearchView search) {
        // On normal-size screens the search field is collapsed to zero height and hidden.
        if (theApp.screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            search.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0));
            search.setVisibility(View.INVISIBLE);
        }

        search.setQueryHint("SearchView");
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchView search = (SearchView) findViewById(R.id.id_searchView);
                if (search != null) {
                    search.clearFocus();
                    search.setFocusable(false);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of the query installs a new TextMatchFilter on the game name and
                // rebuilds the visible list straight away.
                updateListChanger(MATCH_CHANGER,
                        new TextMatchFilter(ITEM_GAME_NAME, newText));

                return false;
            }
        });
    }

    /**
     * Modify the list that contains the game data.
     *  
     * @param list <br>
     *           Contains all of the game data. The list gets updated to show 
     *            the game data in a different form when this function finishes
     * @param changers <br>
     *           Changers that will be applied to this list
     *
     */
    private void modifyGameList(List<Map<String, Object>> list, GameListChanger changers[]) {
        // Changers work in place in array order; null slots are skipped, so removing a changer is
        // a matter of setting its slot to null.
        for (GameListChanger c : changers) {
            if (c != null) {
                c.apply(list);
            }
        }
    }

    /* 
     * Property sets are contained in CmdACPS objects and need to be applied to the running applets;
     * all pending property sets are processed
     */
    public void applyNewPropertySet() {
        CmdACPS acps;

        // Without a client the queue is left untouched and is drained by a later call.
        if (theApp.lgsConnection.lgsClient == null) {
            return;
        }

        // Polls until the queue is empty, so one call applies every pending property set; each set
        // becomes a single JavaScript string for its applet.
        do {
            String functionString = "";
            acps = theApp.lgsConnection.lgsClient.acpsList.poll();

            if (acps != null) {
                for (String key : acps.propertySet.keySet())
                {
                    String fn;
                    boolean updateClass;
                    String selector = key;

                    // The first character of a key picks the target: '.' means every element with
                    // that class, anything else means the element with that ID. The rest is split
                    // on dots; the first part is the element name and the remaining parts form the
                    // property path.
                    updateClass = selector.charAt(0) == '.';
                    final String value = acps.propertySet.get(selector);

                    String subStr = selector.substring(1);
                    String[] parts = subStr.split("\\.");

                    selector = parts[0];
                    // The tag keeps the original first character and is only used in the console
                    // error message.
                    final String tag = String.format("%c%s", key.charAt(0), selector);

                    String[] parts1 = Arrays.copyOfRange(parts, 1, parts.length);
                    String property = TextUtils.join(".", parts1);

                    // Example: key ".btn.style.color" with value "red" gives selector btn, tag
                    // ".btn" and property path "style.color", producing a loop over
                    // getElementsByClassName("btn") that sets tags[i].style["color"] = "red".
                    if (updateClass) {
                        selector = String.format(
                            "var tags=document.getElementsByClassName(\"%s\"); for(var i =0; i < tags.length; i++) tags[i]", 
                            selector);
                    } else {
                        selector = String.format("document.getElementById(\"%s\")", selector);  
                    }

                    final String styleString = "style.";
                    int indexOfStyle = property.indexOf(styleString);
                    int lengthOfStyle = styleString.length();

                    // A path containing "style." becomes a style lookup on what follows it; any
                    // other path becomes a bracket lookup, e.g. "title.innerHTML" sets
                    // document.getElementById("title")["innerHTML"].
                    if (indexOfStyle != -1) {
                        property = String.format(".style[\"%s\"]", property.substring(indexOfStyle + lengthOfStyle));
                    } else {
                        property = String.format("[\"%s\"]", property);
                    }

                    // JSONObject.quote turns the value into a quoted, escaped JavaScript string
                    // literal, and each assignment is wrapped in try/catch so one failure does not
                    // stop the ones after it.
                    fn = String.format(
                        "try{%s%s = %s;} catch(e){console.error('could not set property >%s< on >%s<');};",
                        selector, property, JSONObject.quote(value), property, tag);

                    functionString += fn;
                }

                // The combined script is handed to the client for that applet before anything is
                // run.
                theApp.lgsConnection.lgsClient.setPropertyFunctionOnApplet(acps.appletId, functionString);

                // If the applet is showing, the script runs now; when the ID matches the mini
                // applet, the mini view is used.
                if ((mFullActiveApplet != null && acps.appletId.equals(mFullActiveApplet.id)) ||
                    (mMiniActiveApplet != null && acps.appletId.equals(mMiniActiveApplet.id)))
                {
                    boolean isMini = false;

                    if (mMiniActiveApplet != null && acps.appletId.equals(mMiniActiveApplet.id)) {
                        isMini = true;
                    }

                    WebView targetWebView;

                    if (isMini) {
                        targetWebView = mMiniWebView;
                    } else {
                        targetWebView = mFullWebView;
                    }

                    // runJavascript skips a view that is not visible, but the applet's
                    // onPropertyUpdate hook is still called afterwards in either case.
                    runJavascript(functionString, targetWebView);

                    final WebView wv = targetWebView;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wv.loadUrl("javascript:onPropertyUpdate()");
                        }
                    });
                }
            }
        } while (acps != null);
    }

    /**
     * 
     * Update objects.
     * 
     * @param observable <br>
     *          An object observed by the app
     * 
     * @param data <br>
     *          Updated data represented as an Object instance
     *            
     */
    @Override // Observer
    public void update(Observable observable, Object data) {
        if (observable == theApp.lgsConnection) {
            if (data != null && data instanceof String) {
                String dataString = (String) data;
                // A disconnect clears the selected server and shows a dialog whose dismissal tears
                // down the connection and goes back to ConnectionActivity.
                if (dataString.equals("Disconnected")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            theApp.setSelectedServer(null);
                            showConnectionLostDialog();
                        }
                    });
                }

                // The hidden list is first reduced to games that still exist, then the list is
                // rebuilt on the UI thread; the pager only gets the new adapter while my games is
                // the view shown.
                if (dataString.equals("GameList")) {
                    resetHiddenGameList(theApp.lgsConnection.lgsClient.getGameList());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMyGameList();
                            if (gamesViewType == VIEW_MY_GAMES) {
                                ViewPager vpGameList = (ViewPager) findViewById(R.id.game_list_pager);
                                vpGameList.setAdapter(mMyGamesPagerAdapter);
                            }
                        }
                    });
                }

                if (dataString.equals("AppletList")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAppletList();
                        }
                    });
                }

                // The debug console is announced to each active applet with a hidden-type debug
                // message, and from then on applet logs are forwarded and caches cleared.
                if (dataString.equals("ACAT_Received")) {
                    if (mFullActiveApplet != null) {
                        theApp.lgsConnection.sendADBG(
                                mFullActiveApplet.id, 
                                LgsConnection.ACLogType.ACLogTypeHidden,
                                "",
                                "", 0);
                    }
                    if (mMiniActiveApplet != null) {
                        theApp.lgsConnection.sendADBG(
                                mMiniActiveApplet.id, 
                                LgsConnection.ACLogType.ACLogTypeHidden,
                                "",
                                "", 0);
                    }
                    mLGSDebugConsoleActive = true;
                }

                // The console command is run as JavaScript in each visible view whose applet ID
                // matches the command's target.
                if (dataString.equals("NewConsoleCommand")) {
                    if (mFullActiveApplet != null || mMiniActiveApplet != null) {
                        if (mFullActiveApplet != null &&
                                mFullActiveApplet.id.equals(
                                    theApp.lgsConnection.lgsClient.acmd.appletId)) 
                        {
                            runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFullWebView.loadUrl("javascript:" +
                                            theApp.lgsConnection.lgsClient.acmd.command);
                                    }
                                });
                        }
                        if (mMiniActiveApplet != null &&
                                mMiniActiveApplet.id.equals(
                                    theApp.lgsConnection.lgsClient.acmd.appletId)) 
                        {
                            runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMiniWebView.loadUrl("javascript:" +
                                            theApp.lgsConnection.lgsClient.acmd.command);
                                    }
                                });
                        }
                    }
                }

                if (dataString.equals("ACPS_Update")) {
                    applyNewPropertySet();
                }

                // VFST Update VFS asset in applet  
                if (dataString.startsWith("VfstUpdate")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAppletList();
                        }
                    });

                    final String appletToUpdate = dataString.substring("VfstUpdate".length() + 1);
                    if (mFullActiveApplet != null && mFullActiveApplet.id.compareTo(appletToUpdate) == 0) {
                        loadApplet(mFullActiveApplet, true);
                    }
                } 
                
                // NewIndex Update VFS asset in applet  
                if (dataString.startsWith("AppletIndexUpdate")) {
                    // The message carries "appletId|indexFile" after one separator character; the
                    // split is on '|'. Every matching applet gets the new index file, and the full
                    // applet reloads if it is the one named.
                    final String parameters = dataString.substring("AppletIndexUpdate".length() + 1);
                    String paramSplit [] = parameters.split("[\\x7C]");
                    final String appletToUpdate = paramSplit[0];
                    final String newIndexFile = paramSplit[1];
                    AppletData [] ads = theApp.lgsConnection.lgsClient.getAppletList();
                    AppletData newApplet = null;
                    
                    for (AppletData currentApplet : ads) {
                        if (currentApplet.id.compareTo(appletToUpdate) == 0) {
                            currentApplet.indexFile = newIndexFile;
                            newApplet = currentApplet;
                        }
                    }
                    
                    if (mFullActiveApplet != null && mFullActiveApplet.id.compareTo(newApplet.id) == 0) {
                        loadApplet(newApplet, true);
                    }
                }
            } else { 
                // Array messages carry a type in element 0; a failed game start carries the game
                // ID in element 1.
                if (data != null && data instanceof String[]) {
                    final String[] params = (String[]) data;
                    if (params[0].equals("Failed to start game")) {
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFailedToStartDialog(params[1]);
                                }
                            });
                    }
                }
            }
        } else {    
            // A catalogue change rebuilds the supported view through its current sorter when that
            // view is shown; otherwise the supported list is rebuilt in the background so it is
            // ready.
            if (observable == theApp.supportedGames) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gamesViewType == VIEW_SUPPORTED_GAMES) {
                            updateListChanger(RECENT_CHNAGER, mGameListChangers[RECENT_CHNAGER]);
                        } else {
                            updateSupportedGameList();
                        }
                    }
                });
            }
        }
    }

    private void runJavascript(final String function, final WebView wv) {
        // Runs only while the view is visible and logs the script first; loadUrl with the
        // javascript: scheme executes it in the page.
        if (wv.getVisibility() == View.VISIBLE) {
            Log.d(TAG, function);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl("javascript:" + function);
                }
            });
        }
    }

    private void showConnectionLostDialog() {
        Resources res = this.getResources();

        // The -1 passed where other dialogs pass a cancel label makes this a dialog with only the
        // OK button.
        MessageDialog dlg = MessageDialog.newInstance(
                res.getString(R.string.title_connection_lost),
                res.getString(R.string.info_connection_lost),
                -1,
                R.string.ok,
                -1,
                null,
                0);

        dlg.show(getSupportFragmentManager().beginTransaction(), DLG_TAG_CONNECTION_LOST);
    }

    private void showFailedToStartDialog(String gameId) {
        Resources res = getResources();

        String s1 = res.getString(R.string.launch_err_dlg_msg1);
        String s2 = res.getString(R.string.launch_err_dlg_msg2);

        // Falls back to the raw game ID in the message when the client has no data for it.
        GameData gd = theApp.lgsConnection.lgsClient.getGameData(gameId);
        String gameTitle = gameId;
        if (gd != null) {
            gameTitle = gd.title;
        }

        // Confirming (answer2) hides the game through onDialogDone; the second button (answer1)
        // just dismisses.
        MessageDialog dlg = MessageDialog.newInstance(
                res.getString(R.string.title_fail_to_start),
                s1 + " " + gameTitle + "\r\n" + s2,
                -1,
                R.string.launch_err_dlg_answer2,
                R.string.launch_err_dlg_answer1,
                gameId,
                0);

        dlg.show(getSupportFragmentManager().beginTransaction(), DLG_TAG_FAILED_TO_START_GAME);
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, String arg1, int arg2) {
        if (tag.equals(DLG_TAG_START_GAME)) {
            if (!cancelled) {
                // Asks the computer to run the game whose ID the dialog carried back.
                theApp.lgsConnection.sendGMRN(arg1);
            }
        } else if (tag.equals(DLG_TAG_START_BROWSER)) {
            if (!cancelled) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(arg1));
                startActivity(i);
            }
        } else if (tag.equals(DLG_TAG_CONNECTION_LOST)) {
            // Handled whether or not the dialog was cancelled: the connection is torn down and the
            // connection screen started.
            theApp.lgsConnection.tearDownConnection();

            Intent i = new Intent(this, ConnectionActivity.class);
            startActivity(i);
        } else if (tag.equals(DLG_TAG_FAILED_TO_START_GAME)) {
            if (!cancelled) {
                String gameId = arg1;
                hideGameFromView(gameId);
            }
        }
    }

    private void hideGameFromView(String gameId) {
        Set<String> hiddenGameList = Settings.getHiddenGameList(this,theApp.lgsConnection.getCurrentServerDisplayName());

        // The new set holds the added ID plus every old one, and it replaces the stored list for
        // the current server; the my-games view is then rebuilt without the game.
        if (!hiddenGameList.contains(gameId)) {
            HashSet<String> newHiddenGameList = new HashSet<String>();
            newHiddenGameList.add(gameId);

            Iterator<String> itr = hiddenGameList.iterator();
            while (itr.hasNext()) {
                String id = itr.next();
                newHiddenGameList.add(id);
            }
            Settings.setHiddenGameList(this, theApp.lgsConnection.getCurrentServerDisplayName(), newHiddenGameList);
            if (gamesViewType == VIEW_MY_GAMES) {
                setViewType(VIEW_MY_GAMES);
            }
        }
    }

    private void resetHiddenGameList(GameData[] gds) {
        if (gds != null) {
            // Keeps only hidden IDs that still appear in the computer's game list: hidden {A, B}
            // with games [A, C] leaves {A}, so a removed game does not stay hidden if it comes
            // back.
            Set<String> hiddenGameList = Settings.getHiddenGameList(this, theApp.lgsConnection.getCurrentServerDisplayName());

            Set<String> newHiddenGameList = new HashSet<String>();

            for (GameData gd : gds) {
                if (hiddenGameList.contains(gd.gameID)) {
                    newHiddenGameList.add(gd.gameID);
                }
            }
            Settings.setHiddenGameList(this, theApp.lgsConnection.getCurrentServerDisplayName(), newHiddenGameList);
        }
    }

    @Override
    public void onBackPressed() {
        // In the my-games view Back opens the home screen and leaves this activity alive; in the
        // supported view it returns to my games.
        if (gamesViewType == VIEW_MY_GAMES) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            setViewType(VIEW_MY_GAMES);
        }
    }

    private int getCurentOrientation() {
        int orientation = 0;
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int width = size.x;
        int height = size.y;
        // Natural orientation differs between devices, so rotation is combined with aspect:
        // ROTATION_90 on a display that is wide after rotation means landscape, and on a tall one
        // it means reverse portrait.
        boolean isWide = width >= height;
        switch (d.getRotation()) {
        case Surface.ROTATION_0:
            orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        case Surface.ROTATION_90:
            orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Surface.ROTATION_180:
            orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Surface.ROTATION_270:
            orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        default:    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;        
        }
        return orientation;
    }

    private void lockOrientation(boolean status){
        // Locking freezes the orientation the display has now; unlocking hands it back to all four
        // sensor orientations.
        if (status)
            setRequestedOrientation(getCurentOrientation());
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

    }

    // Header strip above the game grid; the layout resource to inflate comes from its arguments,
    // and every control it finds is wired to the owning MyGamesActivity.
    public static class HeaderFragment extends Fragment {
        private static final String PARAM_RESID = "PARAM_RESID";

        /**
         * The layout ID goes into the arguments so the fragment can be recreated by the system
         * with the same header.
         */
        public static HeaderFragment newInstance(int resId) {
            HeaderFragment fragment = new HeaderFragment();

            Bundle bundle = new Bundle();
            bundle.putInt(PARAM_RESID, resId);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Falls back to the my-games header when the arguments have no layout ID.
            int resId = R.layout.fragment_my_games_header;

            if (getArguments().containsKey(PARAM_RESID)) {
                resId = getArguments().getInt(PARAM_RESID); 
            }

            View rootView = inflater.inflate(resId, container, false);

            final MyGamesActivity gamesActivity =
                    (MyGamesActivity) getActivity();

            // The two header layouts contain different controls, so each one is looked up and
            // wired only when present.
            SearchView search = (SearchView) rootView.findViewById(R.id.id_searchView);
            if (search != null) {
                gamesActivity.initSearchView(search);
            }

            View settingView = rootView.findViewById(R.id.id_games_settings);
            if (settingView != null) {
                settingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), SettingsActivity.class);
                        getActivity().startActivityForResult(i, ACTIVITY_REQUEST_CODE);
                    }
                });
            }

            View supportedGamesView =
                    rootView.findViewById(R.id.id_supported_games);

            FragmentActivity activity = (FragmentActivity) rootView.getContext();
            ArxControlApp theApp = (ArxControlApp) activity.getApplicationContext();

            if (supportedGamesView != null) {
                // The switch to the supported view is hidden while the catalogue is empty.
                if (theApp.supportedGames.items.size() <= 0) {
                    supportedGamesView.setVisibility(View.INVISIBLE);
                } else {
                    supportedGamesView.setVisibility(View.VISIBLE);
                }

                supportedGamesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyGamesActivity) getActivity()).setViewType(VIEW_NEXT);
                    }
                });
            }

            ImageView sortGamesView =
                    (ImageView) rootView.findViewById(R.id.id_games_toggle_button);

            if (sortGamesView != null) {
                final MyGamesActivity sortActivity =
                        (MyGamesActivity) getActivity();

                // The button icon shows the current sort order when the header is created.
                switch (sortActivity.gamesSortType) {
                    case SORT_ALPHABET:
                        sortGamesView.setImageResource(R.drawable.games_sort_alpha_2x_toggle_button);
                        break;
                    case SORT_RECENT:
                        sortGamesView.setImageResource(R.drawable.games_sort_lastplayed_2x_toggle_button);
                        break;
                    default:
                        break;
                }

                sortGamesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortActivity.setSortType(SORT_NEXT);
                    }
                });
            }     

            final ImageView ivToggleG =
                    (ImageView) rootView.findViewById(R.id.id_games_glogo);

            if (ivToggleG != null) {
                final MyGamesActivity glogoActivity =
                        (MyGamesActivity) getActivity();

                // Toggling the logo installs SupportedGamesFilter on ITEM_GAME_STATUS when the
                // filter is switched on and clears that slot when it is switched off, rebuilding
                // the list each time.
                ivToggleG.setImageResource(glogoActivity.gamesSupportedFilter ? R.drawable.games_glogo_lit
                        : R.drawable.games_glogo);

                ivToggleG.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        glogoActivity.gamesSupportedFilter =
                                !glogoActivity.gamesSupportedFilter;
                        ivToggleG.setImageResource(glogoActivity.gamesSupportedFilter ? R.drawable.games_glogo_lit
                                : R.drawable.games_glogo);
                        glogoActivity.updateListChanger(SUPPORT_CHANGER,
                                glogoActivity.gamesSupportedFilter ? new SupportedGamesFilter(ITEM_GAME_STATUS)
                                        : null);
                    }
                });
            }     

            return rootView;
        }
    }

    private void crossfadeViews(final View fadingInView, final View fadingOutView) {

        // Fade the first view in and the second view out.
        fadingInView.setAlpha(0F);
        fadingInView.setVisibility(View.VISIBLE);
        fadingInView.animate().alpha(1F).setDuration(mShortAnimationDuration / 8).setListener(null);

        fadingOutView.animate()
                     .alpha(0F)
                     .setDuration(mShortAnimationDuration)
                     .setListener(null);

        fadingOutView.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(final AppletData ad, final boolean isFullApplet) {
        // All view work is posted to the UI thread because this is reached from server
        // notifications as well as from clicks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView currentWebView;
                if (isFullApplet)
                    currentWebView = mFullWebView;
                else
                    currentWebView = mMiniWebView;

                // The active-applet field is set before loading so later callbacks can find the
                // applet through it; changing the mini applet also changes the panel margins at
                // once.
                if (isFullApplet) {
                    mFullActiveApplet = ad;
                } else {
                    mMiniActiveApplet = ad;
                    updateMultimediaPannelMargins();
                }

                // Passing null closes the view: the tag is cleared, the view hidden and the
                // last-open setting emptied.
                if (ad == null) {
                    currentWebView.setTag(null);
                    currentWebView.setVisibility(View.INVISIBLE);
                    if (isFullApplet) {
                        Settings.setLastFullAppletOpen(mContext, "");
                    } else {
                        Settings.setLastMiniAppletOpen(mContext, "");
                    }
                        
                } else {
                    // Any load in progress is stopped; the tag holds the applet ID, which
                    // AgpWebViewClient uses to look up the applet in every callback.
                    currentWebView.stopLoading();
                    currentWebView.setTag(ad.id);
                    currentWebView.setBackgroundColor(Color.TRANSPARENT);

                    WebSettings webSettings = currentWebView.getSettings();
                    webSettings.setSaveFormData(false);
                    webSettings.setJavaScriptEnabled(true);

                    // File-URL access settings are only set above API 16.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        webSettings.setAllowUniversalAccessFromFileURLs(true);
                        webSettings.setAllowFileAccessFromFileURLs(true);
                    }

                    webSettings.setDomStorageEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setBlockNetworkLoads(false);
                    webSettings.setSupportZoom(true);
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    currentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    // A new client for each load, so appletInitialized starts false and the bridge
                    // is injected for this page.
                    AgpWebViewClient webViewClient = new AgpWebViewClient();
                    currentWebView.setWebViewClient(webViewClient);
                    // The acapp URL is answered by shouldInterceptRequest from the VFS bucket
                    // named after the applet, using the full or mini index file.
                    currentWebView.loadUrl("acapp://" + ad.id + "/" + (isFullApplet ? ad.indexFile : ad.indexMiniFile));
                }
            }
        });
    }

    /* 
     * WebViewClient that serves the applet resources and injects the ACBridge script
     */
    class AgpWebViewClient extends WebViewClient {

        /**
         * Cleared whenever an HTML resource is served, so ACBridge is injected once per page
         * rather than once per client.
         */
        public boolean appletInitialized = false;
        String acBridgeString = "";
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While the page loads, the loading view is faded in over the web view.
            String appletId = (String) view.getTag();

            if (appletId != null) {
                AppletData ad = theApp.lgsConnection.lgsClient.getAppletData(appletId);
                final boolean isFullApplet = (ad.flags & LgsConnection.GPA_FLAGS_MINI_APPLET) == 0 &&
                        ad.isCurrentlyInFullState;
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            crossfadeViews(isFullApplet ? mLoadingViewFull : mLoadingViewMini,
                                    isFullApplet ? mFullWebView : mMiniWebView);
                        }
                    });
            }
        }

        @Override
        public void onPageFinished(WebView wv, String url) {
            // invalidate the cache while the debug console is active
            if (mLGSDebugConsoleActive) {
                wv.clearCache(true);
            }

            AppletData ad = theApp.lgsConnection.lgsClient.getAppletData((String)wv.getTag());
            if (ad != null) {
                // inject our bridge functions once per loaded page
                if (appletInitialized == false) {
                    // ACBridge.js from the assets is read into one javascript: URL; on an
                    // IOException the lines read so far are used.
                    StringBuilder buf = new StringBuilder();
                    buf.append("javascript:");    
                    InputStream js;
                    try {
                        js = getAssets().open("ACBridge.js");
                        BufferedReader in = new BufferedReader(new InputStreamReader(js));
                        String str;
                        while ((str = in.readLine()) != null) {
                            buf.append(str).append('\n');
                        }
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    acBridgeString = buf.toString();
                    wv.loadUrl(acBridgeString);	
                    // After the bridge, the script is given the scheme names and the applet ID,
                    // the last property update is replayed and onPropertyUpdate called; the final
                    // bridge call with DONELOADINGSCHEME comes back through shouldInterceptRequest
                    // and swaps the loading view for the page.
                    wv.loadUrl("javascript:ACBridge.clickScheme = '" + CLICKSCHEME + "';");
                    wv.loadUrl("javascript:ACBridge.logScheme = '" + LOGSCHEME + "';");
                    wv.loadUrl("javascript:ACBridge.warnScheme = '" + WARNSCHEME + "';");
                    wv.loadUrl("javascript:ACBridge.errorScheme = '" + ERRORSCHEME + "';");
                    wv.loadUrl("javascript:ACBridge.lockScheme = '" + LOCKSCHEME + "';");
                    wv.loadUrl("javascript:ACBridge.saveScheme = '" + SAVESCHEME + "';");
                    wv.loadUrl("javascript:ACBridge.appletId = '" + ad.id + "';");
                    wv.loadUrl("javascript:" + ad.lastPropertyUpdate);
                    wv.loadUrl("javascript:onPropertyUpdate();");
                    wv.loadUrl("javascript:ACBridge.bridge('" + DONELOADINGSCHEME + "');");

                    appletInitialized = true;
                }

                int orientation = getResources().getConfiguration().orientation;
                // Each finished load tells the server the applet is in the foreground, with the
                // current orientation as a flag.
                theApp.lgsConnection.sendAPFG(ad.id, (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                        LgsConnection.GPA_FLAGS_ORIENTATION_PORTRAIT : LgsConnection.GPA_FLAGS_ORIENTATION_LANDSCAPE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Navigations go through the same scheme handling, and returning false lets the
            // WebView carry on with the load.
            shouldInterceptRequest(view, url);
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView wv, String url) {
            String baseUrl;
            String decodedUrl = null;

            try {
                // Decoded once so the scheme checks and the parsing below work on plain text; a
                // decoding failure yields null.
                decodedUrl = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            if (decodedUrl.startsWith(VFSSCHEME)) {
                decodedUrl = decodedUrl.replace("////", "//");

                /* remove leading acapp:// prefix */
                baseUrl = decodedUrl.substring((VFSSCHEME).length() + 3, decodedUrl.length());

                // Retrieve the appletId , which is the root bucket of the VFS
                int tokenIndex = baseUrl.indexOf('/');
                // A URL with no slash after the applet ID is left to the WebView.
                if (tokenIndex < 0) {
                    return null;
                }

                // retrieve the appletId and the resource name
                String bucketName = baseUrl.substring(0, tokenIndex);
                String resourceName = baseUrl.substring(bucketName.length() + 1, baseUrl.length());

                // find the start of the file extension
                tokenIndex = resourceName.lastIndexOf('.');

                byte [] data;
                data = theApp.lgsConnection.lgsClient.getDataFromVFST(bucketName, resourceName);

                if (data == null) {
                    return null;
                } else {
                    String resourceExtension = "";
                    if (tokenIndex > 0)
                    {
                        String resExtName = resourceName.substring(tokenIndex);
                        Log.i(TAG, 
                                "bucketName:" + bucketName + " resourceName:" + resourceName + " resExtName:" + resExtName);
                        // The VFS's own MIME type wins; the extension map is the fallback, and
                        // with neither the response type is empty.
                        resourceExtension = theApp.lgsConnection.lgsClient.getMimeType(bucketName, resourceName);
                        if (resourceExtension == null || resourceExtension.equals("")) { 
                            resourceExtension = mMimeTypeMap.get(resExtName);
                        }
                    }

                    if (resourceExtension == null) {
                        resourceExtension = "";
                    }
                    if (resourceExtension.equals("text/html")) {
                        /* request for html, set appletInitialized to false
                         * so that the bridge is injected again when the page finishes loading
                         */
                         appletInitialized = false;
                    }

                    // The resource bytes are returned from memory with UTF-8 as the declared
                    // encoding.
                    return new WebResourceResponse(resourceExtension, "UTF-8", new ByteArrayInputStream(data));
                }
            } else if (decodedUrl.startsWith(CLICKSCHEME)) {
                Log.d(TAG, "CLICK : " + decodedUrl);
                // Retrieve the "web object" sending the UI click
                AppletData ad = theApp.lgsConnection.lgsClient.getAppletData((String) wv.getTag());
                if (ad == null) {
                    Log.e(TAG, "NULL AppletData in the WebView object!!!" );
                } else {
                    // compute the indent until the barename of the applet
                    int ind = (decodedUrl.indexOf((ad.id + "/"))) + ad.id.length() + 1;
                    String tagId = decodedUrl.substring(ind);
                    theApp.lgsConnection.sendATAP(ad.id, tagId);
                }
            } else if (decodedUrl.startsWith(LOGSCHEME)) {
                if (mLGSDebugConsoleActive) {
                    baseUrl = decodedUrl.substring((LOGSCHEME).length() + 3, decodedUrl.length());
                    // Retrieve the appletId request
                    int tokenIndex = baseUrl.indexOf('/');
                    if (tokenIndex < 0) {
                        return null;
                    }
                    String appletId = baseUrl.substring(0, tokenIndex);
                    String logMsg = baseUrl.substring(appletId.length() + 1, baseUrl.length());

                    Log.e(TAG, "APPLET " + appletId + " LOG:" + logMsg);
                    theApp.lgsConnection.sendADBG(
                            appletId, 
                            LgsConnection.ACLogType.ACLogTypeLog,
                            logMsg,
                            "", 0);
                }
            } else if (decodedUrl.startsWith(ERRORSCHEME)) {
                if (mLGSDebugConsoleActive) {
                    baseUrl = decodedUrl.substring((ERRORSCHEME).length() + 3, decodedUrl.length());
                    // Retrieve the appletId request
                    int tokenIndex = baseUrl.indexOf('/');
                    if (tokenIndex < 0) {
                        return null;
                    }
                    String appletId = baseUrl.substring(0, tokenIndex);
                    String errorMsg = baseUrl.substring(appletId.length() + 1, baseUrl.length());

                    Log.e(TAG, "APPLET " + appletId + " ERROR:" + errorMsg);
                    theApp.lgsConnection.sendADBG(
                            appletId, 
                            LgsConnection.ACLogType.ACLogTypeError,
                            errorMsg,
                            "", 0);
                }
            } else if (decodedUrl.startsWith(WARNSCHEME)) {
                if (mLGSDebugConsoleActive) {
                    baseUrl = decodedUrl.substring((WARNSCHEME).length() + 3, decodedUrl.length());
                    // Retrieve the appletId request
                    int tokenIndex = baseUrl.indexOf('/');
                    if (tokenIndex < 0) {
                        return null;
                    }
                    String appletId = baseUrl.substring(0, tokenIndex);
                    String warnMsg = baseUrl.substring(appletId.length() + 1, baseUrl.length());

                    Log.e(TAG, "APPLET " + appletId + " WARNING:" + warnMsg);
                    theApp.lgsConnection.sendADBG(
                            appletId, 
                            LgsConnection.ACLogType.ACLogTypeWarning,
                            warnMsg,
                            "", 0);
                }
            } else if (decodedUrl.startsWith(DONELOADINGSCHEME)) 
            {
                // The loading-done signal needs the view's tag to tell whether the full or the
                // mini view has finished.
                String appletId = (String) wv.getTag();

                if (appletId == null) {
                    return null;
                }

                AppletData ad = theApp.lgsConnection.lgsClient.getAppletData(appletId);
                final boolean isFullApplet = (ad.flags & LgsConnection.GPA_FLAGS_MINI_APPLET) == 0 &&
                        ad.isCurrentlyInFullState;

                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A finished full applet hides the games page, then the page fades in
                            // and the loading view fades out.
                            if (isFullApplet) {
                                hideMyGamesPage();
                            }

                            crossfadeViews(isFullApplet ? mFullWebView : mMiniWebView, 
                                    isFullApplet ? mLoadingViewFull : mLoadingViewMini);
                        }
                    });
            } else if (decodedUrl.startsWith(LOCKSCHEME)) {
                String appletId = (String) wv.getTag();

                if (appletId == null) {
                    return null;
                }

                baseUrl = decodedUrl.substring((LOCKSCHEME).length() + 3, decodedUrl.length());
                // Retrieve the appletId request
                int tokenIndex = baseUrl.indexOf('/');
                if (tokenIndex < 0) {
                    return null;
                }
                String appletIdstr = baseUrl.substring(0, tokenIndex);
                // The part after the applet ID selects the lock: exactly "LOCK" freezes the
                // current orientation and any other text releases it.
                String lockType = baseUrl.substring(appletIdstr.length() + 1, baseUrl.length());
                if (lockType.compareTo("LOCK") == 0) {
                    lockOrientation(true);
                } else {
                    lockOrientation(false);
                }
            } else if (decodedUrl.startsWith(SAVESCHEME)) {
                baseUrl = decodedUrl.substring((SAVESCHEME).length() + 3, decodedUrl.length());
                // Retrieve the appletId request
                int tokenIndex = baseUrl.indexOf('/');
                if (tokenIndex < 0) {
                    return null;
                }
                String appletId = baseUrl.substring(0, tokenIndex);
                // The path after the applet ID is both the VFS resource to read and the file name
                // under the public directory.
                final String saveMsg = baseUrl.substring(appletId.length() + 1, baseUrl.length());
                byte[] data;
                data = theApp.lgsConnection.lgsClient.getDataFromVFST(appletId, saveMsg);
                if (data == null) {
                    return null;
                }
                File galleryPath = Environment.getExternalStoragePublicDirectory(DIRECTORY_ARX);
                File galleryFile = new File(galleryPath, saveMsg);

                try {
                    // Canonical paths are compared, so a name such as "../x.png" that resolves
                    // outside the target directory is logged and not written.
                    if (!isInsideDirectory(galleryPath, galleryFile)) {
                        Log.e("SAVESCHEME", "Not saving " + saveMsg + " outside of " + galleryPath);
                        return null;
                    }
                    galleryPath.mkdirs();
                    OutputStream os = new FileOutputStream(galleryFile);
                    try {
                        os.write(data);
                    } finally {
                        os.close();
                    }

                    // The saved file is handed to the media scanner so gallery apps can find it.
                    MediaScannerConnection.scanFile(getApplicationContext(), 
                                                    new String[] { galleryFile.toString() }, null,
                                                    new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("SAVESCHEME", "Scanned " + path + ":");
                                Log.i("SAVESCHEME", "-> uri=" + uri);
                            }
                        });
                } catch (IOException e) {
                    Log.e("SAVESCHEME", "Error saving " + saveMsg + " to the gallery.", e);
                }
            }

            // Null lets the WebView handle every request that is not served above.
            return null;
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links; appending the separator means a sibling
        // whose name starts with the directory's name does not match, and the directory itself
        // does not count as inside.
        return filePath.startsWith(dirPath + File.separator);
    }

    private void initMimeTypeMap() {
        // Keys include the leading dot because the caller takes the extension from
        // lastIndexOf('.'); the lookup is case-sensitive, so ".PNG" finds nothing.
        mMimeTypeMap.put(".htm", "text/html");
        mMimeTypeMap.put(".html", "text/html");
        mMimeTypeMap.put(".css", "text/css");
        mMimeTypeMap.put(".png", "image/png");
        mMimeTypeMap.put(".js", "application/javascript");
        mMimeTypeMap.put(".json", "application/json");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touch-down starts a gesture; lifting the finger toggles the bar only if no drag
                // has toggled it already.
                y1 = event.getY();
                mInGesture = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mInGesture) {
                    mInGesture = false;
                    buttonShowHideOnClick();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mInGesture) {
                    y2 = event.getY();
                    // A vertical move of more than 75 px toggles the bar and ends the gesture so
                    // the later lift does not toggle it a second time.
                    if (Math.abs(Math.abs(y1) - Math.abs(y2)) > MAX_DRAG_TRIGGER) {
                        buttonShowHideOnClick();
                        mInGesture = false;
                    }
                }
                break;

            default:
                break;
        }

        // Returning false does not consume the events, so the view still gets its own handling of
        // them.
        return false;
    }

    /**
     * 
     * Set the parameters of applet container. 
     * 
     * @param appletContainerStatus <br>
     *            appletContainerStatus sets that whether applet container is located at the bottom of the page or the top.
     *            
     * @param buttonGravity <br>
     *            buttonGravity sets Gravity for the button that shows or hide applet container
     *            
     * @param buttonRotation <br>
     *            buttonRotation defines rotation for the button that shows or hide applet container           
     *            
     * @param lGravity <br>
     *            lGravity sets Gravity for the applet container
     */
    private void setAppletContainerParams(boolean appletContainerStatus, int buttonGravity,
            int buttonRotation, int lGravity) {
        Drawable bg;
        // The static side flag is updated first because updateMyGamesHeader and
        // updateMultimediaPannelMargins read it.
        isAppletContainerOnBottom = appletContainerStatus;
        updateMyGamesHeader();
        updateMultimediaPannelMargins();

        ((FrameLayout.LayoutParams) imageViewShowHide.getLayoutParams()).gravity = buttonGravity | Gravity.CENTER_HORIZONTAL;
        imageViewShowHide.setRotation(buttonRotation);
        // A handle at the bottom gets a bottom margin and the rotated bar background; otherwise it
        // gets a top margin and the upright background.
        if (buttonGravity == Gravity.BOTTOM){
            ((FrameLayout.LayoutParams) imageViewShowHide.getLayoutParams()).setMargins(0, 0, 0, getDpi(MINI_WEB_VIEW_MARGIN));
            bg = getResources().getDrawable(R.drawable.applets_bar_background_ipad_2x_r180);
        }
        else{
            ((FrameLayout.LayoutParams) imageViewShowHide.getLayoutParams()).setMargins(0, getDpi(MINI_WEB_VIEW_MARGIN), 0, 0);
            bg = getResources().getDrawable(R.drawable.applets_bar_background_ipad_2x);
        }
        
        // setBackground only exists from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { 
          flAppletContatinerTop.setBackgroundDrawable(bg);
        } else {
          flAppletContatinerTop.setBackground(bg);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rlAppletContainer.getLayoutParams();
        lp.gravity = lGravity;
        rlAppletContainer.setLayoutParams(lp);

        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) appletContainerLL.getLayoutParams();
        lp1.gravity = lGravity;
        appletContainerLL.setLayoutParams(lp1);
    }

    private void buttonShowHideOnClick() {
        // Any toggle counts as interaction and restarts the auto-hide timeout.
        lastTime = System.currentTimeMillis();
        // Only a bar that is GONE is shown, while the auto-hide check only hides a VISIBLE one, so
        // the task never reopens a hidden bar.
        if (flAppletContatinerTop.getVisibility() == View.GONE) {
            updateSelectedItemPosition();
            Animation anim;
            if (isAppletContainerOnBottom){
                anim = AnimationUtils.loadAnimation(this, R.anim.show_bottom);
            }
            else{
                anim = AnimationUtils.loadAnimation(this, R.anim.top_show_bottom);
            }
            rlAppletContainer.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {
                    // The bar becomes visible as soon as the slide-in starts, scrolled to the
                    // selected item, with the handle turned to point toward hiding.
                    updateSelectedItemPosition();
                    flAppletContatinerTop.setVisibility(View.VISIBLE);
                    if (!isAppletContainerOnBottom)
                        imageViewShowHide.setRotation(0);
                    else 
                        imageViewShowHide.setRotation(180);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((FrameLayout.LayoutParams) imageViewShowHide.getLayoutParams()).setMargins(0, 0, 0, 0);
                }

            });
        } else {
            Animation anim;
            if (isAppletContainerOnBottom)
                anim = AnimationUtils.loadAnimation(this, R.anim.hide);
            else
                anim = AnimationUtils.loadAnimation(this, R.anim.top_hide);
            rlAppletContainer.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar is only set to GONE once the slide-out ends; the handle then points
                    // the other way and gets a margin on the side away from the bar's edge.
                    flAppletContatinerTop.setVisibility(View.GONE);
                    if (!isAppletContainerOnBottom) {
                        imageViewShowHide.setRotation(180);
                        ((FrameLayout.LayoutParams) imageViewShowHide.getLayoutParams()).setMargins(0, 0, 0, getDpi(MINI_WEB_VIEW_MARGIN));
                    } else {
                        imageViewShowHide.setRotation(0);
                        ((FrameLayout.LayoutParams) imageViewShowHide.getLayoutParams()).setMargins(0, getDpi(MINI_WEB_VIEW_MARGIN), 0, 0);
                    }

                }

            });
        }
    }

    private void updateLastTime(){
        // Called from scrolls and taps to postpone the auto-hide.
        lastTime = System.currentTimeMillis();
    }

    private int getDpi(int dp){
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5 = 38 px.
        int dpAsPixels = (int) (dp*scale + 0.5f);
        return dpAsPixels;
    }
}
