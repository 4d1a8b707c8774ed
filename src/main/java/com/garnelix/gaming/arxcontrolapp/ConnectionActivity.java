/*
 * Shows a connection screen that walks the app through a Wi-Fi check, LGS server discovery, a
 * protocol check and an access check to an open socket, then opens MyGamesActivity. Two Handler
 * runnables on the UI thread work together through shared fields. loopRunnable is a stage machine
 * keyed on connectionStage and polled every 500 ms. animationTimerRun redraws a progress ring
 * every few milliseconds and only moves past each glow state once the loop has set isWifiOk,
 * isLGSSelected or initReceivedFromLGS. The loop in turn reads animationConnectionState to decide
 * when error text may appear, and Observer callbacks from theApp's lgsConnection and
 * danteDiscoverer move the stage machine forward or back to discovery.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteServer;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * It registers as an Observer only between onResume and onPause, so update() stage changes arrive
 * only while the screen is in the foreground. The loop runnable is likewise stopped in onPause and
 * resumes in onResume from whatever stage it held.
 */
public class ConnectionActivity extends Activity implements Observer {

    private static final String TAG = "ConnectionActivity";
    /**
     * Request code checked in onActivityResult; a result code of 1 for it closes this screen.
     */
    private static final int ACTIVITY_REQUEST_CODE = 101;

    @SuppressWarnings("unused")
    private static final int LOOP_INTERVAL = 500;
    /**
     * Created on the thread that constructs the activity, so loopRunnable always runs on the UI
     * thread and may touch views directly.
     */
    private Handler loopHandler = new Handler();
    /**
     * Delay in ms between loop ticks. It is also the step added to mMultiLgsTimerCounter, so the
     * 3000 ms timeout equals 6 ticks.
     */
    static final int loop_interval = 500;
    static final int discovery_interval = 6;
    /**
     * Grows by loop_interval on each DELAYING_FOR_MULTI_LGS tick and is compared against
     * mMultiLgsTimerTimeout.
     */
    private int mMultiLgsTimerCounter; //current timer's counter
    private int mMultiLgsTimerTimeout; //timeout in ms, set in onCreate
    /**
     * Map keys shared by the adapter's from array and the click listener. The name value also
     * serves as the lookup key passed to theApp.getServerByName.
     */
    final private String ITEM_SERVER_NAME = "connection_serverlist_name";
    final private String ITEM_SERVER_LATENCY = "connection_serverlist_latency";
    /**
     * Starts false to match the off-screen translation set in initServerView, and lets
     * animateServerSelectionView skip repeated calls.
     */
    private boolean mServerViewVisible;

    private ArxControlApp theApp;
    /**
     * The server the loop is working with, set by discovery auto-selection or by a list click.
     * CHECK_PROTOCOL, LGS_SELECTED, WAITING_SOCKET_OPEN and the success stage all read it, so they
     * need it to be non-null.
     */
    private DanteServer selectedServer;
    // this variable will keep if protocol was matching or not, need to have this variable because the output to user will depend this and the AC info.
    private int lgs_app_protocolDiff = -1;
    /**
     * Written only by animationTimerRun, but read by loopRunnable to hold back error text until
     * the matching icon is glowing.
     */
    ANIMATION_CONNECTION_STATE animationConnectionState;
    /**
     * Progress angle in degrees, from 0 up to about 2160. The logo turns by rotation/3 and the
     * ring arc sweeps rotation/6, so 2160 gives a 720 degree logo turn and a full 360 degree arc.
     */
    private float rotation = 0;
    private ImageView imageView;
    /**
     * Pixel size of imageView_circle, captured in initAnimationView; all ring geometry in
     * animationTimerRun is derived from these.
     */
    private  int circle_w;
    private int circle_h;
    /**
     * Off-screen bitmap and its canvas, rebuilt on every focus gain and fully redrawn on each
     * animation tick before being set on imageView_circle.
     */
    private Bitmap bmp;
    private Canvas c;
    private Handler animationHandler = new Handler();

    final int rotation_deg = 4;// rotation of Logi sign, should be consistent with (rotation_deg * mRotationDegreeLogoRatio), since need it to be integer
    final int mRotationDegreeLogoRatio = 3;//ratio of the rotation circle against to logi sign rotation
    final int logo_turns = 6; //times will rotate

    /**
     * States advance in declared order, and each *_GLOW state waits for a flag from the loop.
     * S_END can fall back to S_LGS_DIM, and S_FINISH resets to S_INIT.
     */
    public enum ANIMATION_CONNECTION_STATE
    {
        S_INIT,
        S_WIFI_DIM,
        S_WIFI,
        S_WIFI_GLOW,
        S_LGS_DIM,
        S_LGS,
        S_LGS_GLOW,
        S_DEVICE_DIM,
        S_DEVICE,
        S_DEVICE_GLOW,
        S_END,
        S_FINISH,
    }

    /**
     * Set from rotation thresholds at the top of every animation tick. s_reach_lgs is cleared only
     * in S_FINISH, so once set it stays true while S_END winds rotation back.
     */
    private Boolean s_reach_wifi = false;
    private Boolean s_reach_lgs = false;
    private Boolean s_reach_device = false;
    private Boolean s_reach_finish = false;
    /**
     * Gate flags written by loopRunnable and update() and polled by animationTimerRun to leave the
     * S_WIFI_GLOW, S_LGS_GLOW and S_DEVICE_GLOW states.
     */
    private volatile Boolean isWifiOk = false;
    private volatile Boolean isLGSSelected = false;
    private volatile Boolean initReceivedFromLGS = false;

    /**
     * Each loop tick handles one stage and reposts itself, with 0 delay when the next stage should
     * run at once.
     */
    private enum CONNECTION_STAGE {
        INITIALIZING,
        CHECK_WIFI,
        LGS_DISCOVERY,
        DELAYING_FOR_MULTI_LGS,
        MULTI_LGS_SELECTION,
        CHECK_PROTOCOL,
        LGS_SELECTED,
        WAITING_SOCKET_OPEN,
        SUCCESS
    }

    private CONNECTION_STAGE connectionStage;

    /**
     * Cleared and refilled in place, so the adapter keeps the same list reference and
     * notifyDataSetChanged shows the new rows.
     */
    private ArrayList<Map<String, Object>> mServerListViewItems;
    ExtendedSimpleAdapter mServerListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //Set or clear no sleep flag, based on user selection
        if (Settings.getPowerSaverOn(this))
        {
            // With power saver on, the screen may sleep; otherwise it is kept on while this window
            // is visible.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        logDisplayDensityDpi();
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connection);

        // Must follow setContentView because it looks up serverView and serverList in the inflated
        // layout.
        initServerView();

        // Starting stages for both machines; nothing runs until onResume posts loopRunnable and
        // window focus starts the animation.
        connectionStage = CONNECTION_STAGE.INITIALIZING;
        animationConnectionState = ANIMATION_CONNECTION_STATE.S_INIT;
        // Wait of 3000 ms in DELAYING_FOR_MULTI_LGS, i.e. 6 ticks of loop_interval, before a lone
        // server is accepted.
        mMultiLgsTimerTimeout = 3000;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // reset values

        isWifiOk = false;
        isLGSSelected = false;
        initReceivedFromLGS = false;
        // Coming back from a stopped state resumes at CHECK_WIFI rather than INITIALIZING, so
        // startConnectionClients and the retry counters are not rerun here.
        connectionStage = CONNECTION_STAGE.CHECK_WIFI;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // get application and start it
        theApp = (ArxControlApp) getApplicationContext();
        // theApp is assigned here, so onPause, onDestroy and both runnables rely on onResume
        // having run first.
        theApp.initialize();

        // add this object as observer for the connections
        theApp.lgsConnection.addObserver(this);
        theApp.danteDiscoverer.addObserver(this);

        // Starts the stage machine at once. Each tick reposts itself, so this single post keeps it
        // going until onPause removes it.
        this.loopHandler.postDelayed(this.loopRunnable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop and detaches the observers so no stage changes happen while paused;
        // connectionStage keeps its value for the next onResume.
        this.loopHandler.removeCallbacks(this.loopRunnable);

        // delete this object from observers list
        theApp.lgsConnection.deleteObserver(this);
        theApp.danteDiscoverer.deleteObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // BYE is sent only over an open connection, before theApp.onStop is called.
        if(theApp.lgsConnection.isConnected()){
            theApp.lgsConnection.sendBYE();
        }

        theApp.onStop();
    }

    //TODO: Handle configuration change while in list view
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so later findViewById calls in both runnables pick up
        // the new ones.
        this.setContentView(R.layout.activity_connection);
    }

    //Back is ignored on this screen
    public void onBackPressed(){}

    //Starts the animation when the window gains focus and stops it when focus is lost
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        animationHandler.removeCallbacksAndMessages(animationTimerRun);

        // On focus gain the bitmap is rebuilt at the laid-out size and ticks restart. rotation and
        // animationConnectionState are kept, so the animation continues where it stopped.
        if (hasFocus)
        {
            //Assign main image view to canvas
            initAnimationView();

            //This timer will turn the light on and off for the animation
            animationHandler.postDelayed(animationTimerRun, 0);
        }
        else
        {
            animationHandler.removeCallbacks(animationTimerRun);
        }
    }

    private void initAnimationView()
    {
        // Clears any stale message before the animation starts again.
        TextView errorText = (TextView)findViewById(R.id.textView_err_msg);
        errorText.setText("");

        // getWidth() will get the size of the max image area, without padding, instead of the image's original size
        imageView = (ImageView)findViewById(R.id.imageView_circle);
        // Read here, after the window has focus and layout is done; a zero width or height would
        // make Bitmap.createBitmap throw.
        circle_w = imageView.getWidth();
        circle_h = imageView.getHeight();
        // creating a bitmap with solid width and height
        bmp = Bitmap.createBitmap(circle_w, circle_h, Bitmap.Config.ARGB_8888);
        c = new Canvas(bmp); // Canvas allows us to draw on a bitmap object
    }

    /**
     * Builds the hidden server list once per creation: it slides the list below the screen, seeds
     * it with a placeholder row, binds it to the adapter and wires clicks into the stage machine.
     */
    private void initServerView() {
        //get screen height
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        //get server view
        View v = findViewById(R.id.serverView);

        //translate server view off-screen, (beyond bottom of the screen)
        v.setTranslationY(screenHeight);

        // get the listview
        ListView serverListView = (ListView) findViewById(R.id.serverList);

        // Prepare lgs list
        mServerListViewItems = new ArrayList<Map<String, Object>>();

        // add place holder
        HashMap<String, Object> item = new HashMap<String, Object>();
        // Placeholder row, replaced whenever updateServiceList runs before the list is shown.
        item.put(ITEM_SERVER_NAME, "No servers found");
        item.put(ITEM_SERVER_LATENCY, R.drawable.latency_low); //set as no found
        mServerListViewItems.add(item);

        mServerListAdapter = new ExtendedSimpleAdapter(this,
                mServerListViewItems, // List<Map<String?, Object>> data
                R.layout.connection_server_list_item, // int resource,
                new String[] { ITEM_SERVER_NAME, ITEM_SERVER_LATENCY }, // String[] from
                new int[] { R.id.tv_connection_server_name, R.id.iv_connection_server_latency }, // int[] to
                null);


        // Set adapter
        serverListView.setAdapter(mServerListAdapter);

        // set server list item click listener
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are keyed by name, so the name is the only link back to the DanteServer;
                // both theApp's selection and selectedServer are set from it.
                String clickedService = (String) mServerListViewItems.get(position).get(ITEM_SERVER_NAME);
                animateServerSelectionView(false);
                theApp.setSelectedServerByName(clickedService);
                selectedServer = theApp.getServerByName(clickedService);
                // Jumps straight to CHECK_PROTOCOL and posts the loop immediately instead of
                // waiting for the next scheduled tick.
                connectionStage = CONNECTION_STAGE.CHECK_PROTOCOL;
                loopHandler.postDelayed(loopRunnable, 0);
            }
        });
    }

    /**
     * Rebuilds the rows from theApp's current server set, mapping each latency state to an icon.
     * HashSet iteration order is not fixed, so row order can change between refreshes.
     */
    private void updateServiceList() {
        mServerListViewItems.clear();
        HashSet<DanteServer> serverList = theApp.getServiceSet();

        if (serverList != null) {
            for (DanteServer element : serverList) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put(ITEM_SERVER_NAME, element.getName());

                //define ICON according to server latency state
                switch (element.getLatencyState()){
                    case DANTE_LATENCY_PERFECT:
                        item.put(ITEM_SERVER_LATENCY, R.drawable.latency_perfect);
                        break;
                    case DANTE_LATENCY_GOOD:
                        item.put(ITEM_SERVER_LATENCY, R.drawable.latency_good);
                        break;
                    case DANTE_LATENCY_MEDIUM:
                        item.put(ITEM_SERVER_LATENCY, R.drawable.latency_medium);
                        break;
                    // Any other latency state gets the low-latency icon, the same one the
                    // placeholder uses.
                    default:
                        item.put(ITEM_SERVER_LATENCY, R.drawable.latency_low);
                        break;
                }

                mServerListViewItems.add(item);
            }
            mServerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Slides the server list in or out together with the connection view. show true moves the list
     * to translation 0 and lifts the connection view by the list's height, e.g. a 400 px list
     * moves the connection view to -400.
     */
    void animateServerSelectionView(boolean show) {
        // Calls that match the current state return early, so the loop can call this on every tick
        // without restarting the animation.
        if (show == mServerViewVisible) {
            return;
        }

        //get views
        final View serverView = findViewById(R.id.serverView);
        final View connection = findViewById(R.id.connectionView);

        //get heights
        final int sHeight = serverView.getHeight();

        //get animation time from system
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        //calculate required translations
        int yServerTranslation = (show) ? (0) : (sHeight);
        int yConnectionTranslation = (show) ? (-sHeight) : (0);

        //save visibility state
        mServerViewVisible = show;

        //apply animation
        serverView.animate()
                .translationY(yServerTranslation)
                .setDuration(shortAnimTime);
        connection.animate()
                .translationY(yConnectionTranslation)
                .setDuration(shortAnimTime);
    }

    /**
     * Each run handles connectionStage once and reposts itself, either with 0 delay to run the
     * next stage at once or with loop_interval to poll.
     */
    private Runnable loopRunnable  = new Runnable() {


        /* Connection waiting loops */

        //Number of loop runs before reporting that no server was found
        int lgsDiscoveryTimeoutAttempts = 20;
        // Counts LGS_DISCOVERY ticks with no servers while the LGS icon glows. After 21 such
        // ticks, about 10.5 s, it exceeds lgsDiscoveryTimeoutAttempts and the not-found text
        // replaces the not-yet-found one.
        int lgsDiscoveryCurrentAttempt;

        // Counts WAITING_SOCKET_OPEN ticks without a connection. The manual connection message
        // appears once it exceeds waitSocketTimeoutAttempts, on the 22nd tick, about 10.5 s in.
        int waitSocketCurrentAttempt;


        //Number of loop runs to wait for the connection to open
        int waitSocketTimeoutAttempts = 20;


        @Override
        public void run() {

            TextView tv = (TextView) findViewById(R.id.textView_err_msg);

            switch (connectionStage) {
                case INITIALIZING:
                    // Resets the gate flags the animation waits on, starts the app's clients and
                    // zeroes the retry counters before moving on to the Wi-Fi check.
                    synchronized (isWifiOk) {
                        isWifiOk = false;
                    }
                    synchronized (isLGSSelected) {
                        isLGSSelected = false;
                    }
                    synchronized (initReceivedFromLGS) {
                        initReceivedFromLGS = false;
                    }
                    theApp.startConnectionClients();
                    lgs_app_protocolDiff = -1;
                    waitSocketCurrentAttempt = 0;
                    lgsDiscoveryCurrentAttempt = 0;
                    mMultiLgsTimerCounter = 0;
                    connectionStage = CONNECTION_STAGE.CHECK_WIFI;
                    loopHandler.postDelayed(this, 0);
                    break;

                case CHECK_WIFI:
                    boolean wifiState = theApp.isWifiOK();
                    // Without Wi-Fi the stage polls every loop_interval. The error is shown only
                    // once the animation has reached the Wi-Fi glow state, so it does not appear
                    // during the opening spin.
                    if (wifiState == false) {
                        if (animationConnectionState == ANIMATION_CONNECTION_STATE.S_WIFI_GLOW) {
                            tv.setText(getString(R.string.wifi_error));
                        }
                    } else {
                        synchronized (isWifiOk) {
                            isWifiOk = true;
                        }
                        // With Wi-Fi found, isWifiOk lets the animation leave S_WIFI_GLOW, and
                        // discovery runs at once.
                        connectionStage = CONNECTION_STAGE.LGS_DISCOVERY;
                        loopHandler.postDelayed(this, 0);
                        break;
                    }
                    loopHandler.postDelayed(this, loop_interval);
                    break;

                case LGS_DISCOVERY:
                    //if no servers were found
                    HashSet<DanteServer> servers = theApp.getServiceSet();
                    // An empty set keeps polling and only updates the message while the LGS icon
                    // glows.
                    if (servers!= null && servers.size() <= 0) {
                        if (animationConnectionState == ANIMATION_CONNECTION_STATE.S_LGS_GLOW) { //only when it's glowing at S_LGS_GLOW state.
                            if (lgsDiscoveryCurrentAttempt > lgsDiscoveryTimeoutAttempts) {
                                tv.setText(getString(R.string.LGS_server_not_found_msg, Utils.getIPAddressString()));
                            } else {
                                tv.setText(getString(R.string.LGS_server_not_yet_found_msg));
                                lgsDiscoveryCurrentAttempt++;
                            }
                        }
                    } else {
                        tv.setText("");

                        // The last connected server wins by name, even among several. Otherwise a
                        // lone server waits in DELAYING_FOR_MULTI_LGS in case others appear, and
                        // otherwise the user must pick from the list.
                        boolean foundLastConnectedServer = false;
                        //store last connected once time
                        String lastConnectedServerName = Settings.getLastServerName(theApp);

                        //run on servers and find last connected server
                        for (DanteServer server : servers) {
                            //if we can auto connect to server
                            if (lastConnectedServerName.equals(server.getName())) {
                                foundLastConnectedServer = true;
                                selectedServer = server;
                                break;
                            }
                        }

                        int serverCount = servers.size();

                        //if only one server exists
                        if ((serverCount == 1) && (!foundLastConnectedServer)) {
                            // With exactly one server, the iterator's first element is that
                            // server.
                            Iterator<DanteServer> iter = theApp.getServiceSet().iterator();
                            selectedServer = iter.next();
                            connectionStage = CONNECTION_STAGE.DELAYING_FOR_MULTI_LGS;
                        } else if (foundLastConnectedServer) {
                            //we found last connected server
                            connectionStage = CONNECTION_STAGE.CHECK_PROTOCOL;
                        } else {
                            connectionStage = CONNECTION_STAGE.MULTI_LGS_SELECTION;
                        }

                        //continue runnable in order to get to handlers
                        loopHandler.postDelayed(this, 0);
                        break;
                    }
                    loopHandler.postDelayed(this, loop_interval);
                    break;

                // Waits up to mMultiLgsTimerTimeout for more servers. With 3000 ms and 500 ms
                // ticks, the sixth tick reaches 3000 and moves the lone server on to
                // CHECK_PROTOCOL, unless a second server appeared first, which opens the selection
                // list.
                case DELAYING_FOR_MULTI_LGS: {

                    // in this stage we want to check for each discovery if one more service has been added and wait till timeout.
                    //if no servers were found we need to go back and search.
                    if (theApp.getServiceSet().size() < 1) {
                        // Losing the only server sends the loop back to discovery at once.
                        connectionStage = CONNECTION_STAGE.LGS_DISCOVERY;
                        loopHandler.postDelayed(this, 0);
                        break;
                    }

                    tv.setText(getString(R.string.waiting_for_other_lgs_msg, selectedServer.getName()));

                    //we wait for multi LGS further...
                    // increase counter until it reaches the timeout value
                    mMultiLgsTimerCounter += loop_interval;
                    boolean warningTimeout = false;
                    if (mMultiLgsTimerCounter >= mMultiLgsTimerTimeout) {
                        warningTimeout = true;
                    }

                    if (theApp.getServiceSet().size() > 1) {
                        connectionStage = CONNECTION_STAGE.MULTI_LGS_SELECTION;
                    } else if (warningTimeout) { //if got time out
                        connectionStage = CONNECTION_STAGE.CHECK_PROTOCOL;
                    }

                    // Any new stage set above runs on the next regular tick rather than
                    // immediately.
                    loopHandler.postDelayed(this, loop_interval);
                    break;
                }

                // Keeps refreshing and showing the list every tick. The stage changes only when a
                // row click sets CHECK_PROTOCOL or a discovery event resets to LGS_DISCOVERY.
                case MULTI_LGS_SELECTION:
                    tv.setText(getString(R.string.multiple_server_selection));
                    updateServiceList();
                    animateServerSelectionView(true); //show list view

                    loopHandler.postDelayed(this, loop_interval);
                    break;

                case CHECK_PROTOCOL: {

                    // An equal version moves on, a higher one shows the newer-version message and
                    // a lower one the older-version message; e.g. 21 gives a difference of +2 and
                    // 17 gives -2.
                    int ac_protocolVer = selectedServer.protocolVersion;

                    if (ac_protocolVer == Protocol.PROTOCOL_VERSION) { //protocol is equal
                        tv.setText("");
                        // Only a matching protocol hands the server to theApp as the selected one.
                        theApp.setSelectedServer(selectedServer);
                        connectionStage = CONNECTION_STAGE.LGS_SELECTED;
                        lgs_app_protocolDiff = ac_protocolVer - Protocol.PROTOCOL_VERSION;
                    } else {
                        lgs_app_protocolDiff = ac_protocolVer - Protocol.PROTOCOL_VERSION;
                        if (lgs_app_protocolDiff > 0) {
                            tv.setText(getString(R.string.LGS_new_version_msg)); //LGS uses a newer protocol version than this app

                        } else {
                            tv.setText(getString(R.string.LGS_old_version_msg)); //LGS uses an older protocol version than this app
                        }
                        //return to beginning
                        connectionStage = CONNECTION_STAGE.LGS_DISCOVERY;
                    }
                    // A match runs the next stage at once. A mismatch waits one tick so its
                    // message shows, then re-enters discovery and, if the same server is picked
                    // again, comes back here.
                    loopHandler.postDelayed(this, lgs_app_protocolDiff == 0 ? 0 : loop_interval);
                    break;
                }

                case LGS_SELECTED:
                    //The CONNECTION_STAGE.LGS_SELECTED should make isLGSSelected to be true.
                    synchronized (isLGSSelected) {
                        isLGSSelected = true;
                    }



                    // Only an allowed status advances. Unknown, pending and denied keep the stage
                    // and are re-read on each tick, with their messages shown only once the device
                    // icon is lit or glowing.
                    if (selectedServer.authorizationStatus == Protocol.ACInitAccessType.ACInitAccessTypeAllowed) {
                        connectionStage = CONNECTION_STAGE.WAITING_SOCKET_OPEN;

                    } else if (selectedServer.authorizationStatus == Protocol.ACInitAccessType.ACInitAccessTypeUnknown) {
                        if (animationConnectionState == ANIMATION_CONNECTION_STATE.S_DEVICE
                                || animationConnectionState == ANIMATION_CONNECTION_STATE.S_DEVICE_GLOW) {
                            tv.setText(getString(R.string.access_type_error_unknown, selectedServer.getName()));
                        }
                    } else if (selectedServer.authorizationStatus == Protocol.ACInitAccessType.ACInitAccessTypePending) {
                        if (animationConnectionState == ANIMATION_CONNECTION_STATE.S_DEVICE
                                || animationConnectionState == ANIMATION_CONNECTION_STATE.S_DEVICE_GLOW) {
                            tv.setText(getString(R.string.access_type_error_pending, selectedServer.getName(), Build.MODEL));
                        }
                    } else if (selectedServer.authorizationStatus == Protocol.ACInitAccessType.ACInitAccessTypeDenied) {
                        if (animationConnectionState == ANIMATION_CONNECTION_STATE.S_DEVICE
                                || animationConnectionState == ANIMATION_CONNECTION_STATE.S_DEVICE_GLOW) {
                            // With several servers, a denied server opens the list so another can
                            // be chosen; the click handler then restarts at CHECK_PROTOCOL.
                            if (theApp.getServiceSet().size() > 1) { //if multiple servers are around, ask user to let us try to contact them
                                updateServiceList();
                                animateServerSelectionView(true); //show list view
                                tv.setText(getString(R.string.access_type_error_denied_multi_choice, selectedServer.getName(), Build.MODEL));
                            } else {
                                tv.setText(getString(R.string.access_type_error_denied, selectedServer.getName(), Build.MODEL));
                            }
                        }
                    }
                    loopHandler.postDelayed(this, loop_interval);

                    break;

                case WAITING_SOCKET_OPEN:
                    // Moves on once lgsConnection reports an open socket; the SUCCESS stage is
                    // handled by the default branch.
                    if (theApp.lgsConnection.isConnected()) {
                        connectionStage = CONNECTION_STAGE.SUCCESS;
                    } else {
                        // After the timeout, the message repeats every tick and the counter stops
                        // growing; with several servers, the list is offered as an alternative.
                        if (waitSocketCurrentAttempt > waitSocketTimeoutAttempts) {
                            if (theApp.getServiceSet().size() > 1) { //if multiple servers are around, ask user to let us try to contact them
                                updateServiceList();
                                animateServerSelectionView(true); //show list view
                                tv.setText(getString(R.string.connection_request_manual_connection_multiple, selectedServer.getName(), Utils.getIPAddressString()));
                            } else {
                                tv.setText(getString(R.string.connection_request_manual_connection, selectedServer.getName(), Utils.getIPAddressString()));
                            }
                        } else {
                            waitSocketCurrentAttempt++;
                        }
                    }

                    loopHandler.postDelayed(this, loop_interval);
                    break;

                // SUCCESS lands here. It checks the connection every 2 * loop_interval (1000 ms)
                // and restarts from INITIALIZING at once if it was lost. It also stores the server
                // name so the next discovery can auto-select it.
                default:
                    boolean connectionLost = CheckConnectionLost();
                    tv.setText("");
                    if (selectedServer != null) {
                        Settings.setLastServerName(theApp, selectedServer.getName());
                    }
                    loopHandler.postDelayed(this, connectionLost ? 0 : loop_interval * 2);
                    break;

            }

        }

    };


    //Drives the connection progress animation: the rotating logo, the progress circle and the stage icons
    private Runnable animationTimerRun = new Runnable() {

        // Divisors of circle_w: stroke width is circle_w/30 and dot radius circle_w/25, both
        // integer divisions.
        final int ratio_stroke = 30;//stroke width ratio against to the width of the circle
        final int ratio_small_circle = 25;//small circle's ratio against to arc
        // One Paint is reused for every shape; its color and style are set before each draw.
        Paint paint = new Paint();
        // Delay in ms before the next tick: 5 ms in spinning states and 20 ms after a dim state or
        // the device glow.
        int interval = 5; //at first interval should be the same as the duration
        final int dim_lit_glow_duration = 20; //interval used for the dim states
        final int normal_duration = 5; //the rest

        @Override
        public void run() {
            // The next tick is posted before any drawing, using the current interval, so an
            // interval change made below only affects the tick after that. S_FINISH has to remove
            // this pending post to stop.
            animationHandler.postDelayed(this, interval);

            //Draw image
            imageView = (ImageView) findViewById(R.id.imageView_logo);
            // rotation is a float, so the logo angle is not truncated; e.g. 1080 gives 360
            // degrees.
            imageView.setRotationY(rotation/mRotationDegreeLogoRatio);

            //center of the circle
            int circle_x0 = circle_w / 2;
            int circle_y0 = circle_h / 2;

            //Line thickness control
            final int padding = 10;
            // For a 310 px wide view, thickness is 300/30 = 10, radius is (310 - 10 - 10)/2 - 1 =
            // 144, and the dots have radius 310/25 = 12.
            final int thickness = (circle_w - padding)/ratio_stroke;
            final int radius = (circle_w - padding - thickness) / 2 - 1;

            // Clearing to transparent each tick means every frame is drawn from scratch onto the
            // shared bitmap.
            bmp.eraseColor(Color.TRANSPARENT); //clear

            //turn on anti-alias
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);

            // draw a circle
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(circle_w / ratio_stroke);
            paint.setStyle(Paint.Style.STROKE);
            // The grey track is inset by padding on every side and uses circle_h for the bottom
            // edge, so a non-square view draws an ellipse.
            RectF rectf = new RectF(padding,padding,circle_w - padding,circle_h - padding);
            c.drawArc(rectf, 0, 360,false, paint);

            //draw sliders
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            //cos sin should accept degree value and radius is pixel value
            c.drawCircle(circle_x0 + radius * (float)Math.cos(Math.toRadians(-90)),  circle_y0 + radius * (float)Math.sin(Math.toRadians(-90)), circle_w / ratio_small_circle, paint);
            // The moving dot sits at angle rotation/6 - 90, so it starts at the top beside the
            // fixed dot and tracks the end of the white arc; e.g. rotation 1080 puts it at 90
            // degrees, the bottom of the ring.
            c.drawCircle(circle_x0 + radius * (float)Math.cos(Math.toRadians(rotation/6 - 90)), circle_y0 + radius * (float)Math.sin(Math.toRadians(rotation/6 - 90)), circle_w / ratio_small_circle, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // The white arc starts at the top (-90) and sweeps rotation/6 clockwise, reaching a
            // full circle at 2160.
            c.drawArc(rectf, -90, rotation/6, false, paint);

            //set image view
            imageView = (ImageView)findViewById(R.id.imageView_circle);
            imageView.setImageBitmap(bmp);

            // each stage is reached one rotation step before 360, 1080, 1800 and 2160 degrees
            if(rotation  >= 356){
                // These flags use the rotation before this tick's step. In S_WIFI, the tick that
                // sees 356 sets the flag, adds 4 to reach 360 and switches to S_WIFI_GLOW.
                s_reach_wifi = true;
            } else {
                s_reach_wifi = false;
            }

            // Unlike the other three, this flag has no else branch and stays set until S_FINISH.
            if(rotation  >= 1076){
                s_reach_lgs = true;
            }

            if (rotation >= 1796){
                s_reach_device = true;
            } else {
                s_reach_device = false;
            }

            if(rotation >= 2156){
                s_reach_finish = true;
            } else {
                s_reach_finish = false;
            }

            // Each state may change rotation, the icons and interval; glow states hold rotation
            // still until their gate flag is true.
            switch (animationConnectionState) {
                case S_INIT:
                    imageView = (ImageView) findViewById(R.id.imageView_wifi); //use the view as dim turn on, textView doesn't work.
                    imageView.setImageResource(R.drawable.connection_wifi_dim);
                    imageView = (ImageView) findViewById(R.id.imageView_right);
                    imageView.setImageResource(R.drawable.triangle_dim);

                    //rotate forward
                    rotation = rotation + rotation_deg;

                    // S_INIT spins 4 degrees per tick with dim icons until rotation passes 50,
                    // which takes 13 ticks to reach 52.
                    if (rotation > 50) {
                        //next progress and interval of time needed
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_WIFI_DIM;
                    }
                    break;

                case S_WIFI_DIM:

                    //next progress and interval of time needed
                    animationConnectionState = ANIMATION_CONNECTION_STATE.S_WIFI;
                    // A single tick lights the Wi-Fi icon and its triangle; interval is left as it
                    // was.
                    imageView = (ImageView) findViewById(R.id.imageView_wifi);
                    imageView.setImageResource(R.drawable.connection_wifi_lit);
                    imageView = (ImageView) findViewById(R.id.imageView_right);
                    imageView.setImageResource(R.drawable.triangle_lit);
                    break;

                case S_WIFI:

                    rotation = rotation + rotation_deg;
                    interval = normal_duration;

                    if(s_reach_wifi){ //if true, the wifi stage has been reached, go to next state WIFI_GLOW
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_WIFI_GLOW;
                    }

                    break;

                case S_WIFI_GLOW:
                    // Holds at 360 degrees, with rotation stopped, until the loop has confirmed
                    // Wi-Fi.
                    if (isWifiOk) {
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_LGS_DIM;
                        //next progress and interval of time needed
                        imageView = (ImageView) findViewById(R.id.imageView_wifi);
                        imageView.setImageResource(R.drawable.connection_wifi_glow);
                        interval = normal_duration;
                    }
                    break;

                // Sets a 20 ms interval that, because of the posting order, takes effect one tick
                // later; the lit state then sets it back to 5 ms.
                case S_LGS_DIM:
                    imageView = (ImageView) findViewById(R.id.imageView_lgs);
                    imageView.setImageResource(R.drawable.connection_lgs_dim);
                    animationConnectionState = ANIMATION_CONNECTION_STATE.S_LGS;
                    interval = dim_lit_glow_duration;
                    break;

                case S_LGS:
                    rotation = rotation + rotation_deg;
                    imageView = (ImageView) findViewById(R.id.imageView_lgs);
                    imageView.setImageResource(R.drawable.connection_lgs_lit);
                    imageView = (ImageView) findViewById(R.id.imageView_down);
                    imageView.setImageResource(R.drawable.triangle_lit);
                    interval = normal_duration;
                    if(s_reach_lgs){ //if true, the LGS stage has been reached, change to next state GLOW
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_LGS_GLOW;
                    }

                    break;

                case S_LGS_GLOW:
                    // Waits at 1080 degrees until a server has been selected in LGS_SELECTED, or
                    // until update() has reported Connected.
                    if (isLGSSelected) {
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_DEVICE_DIM;

                        //next progress and interval of time needed
                        imageView = (ImageView) findViewById(R.id.imageView_lgs);
                        imageView.setImageResource(R.drawable.connection_lgs_glow);
                        interval = normal_duration;
                    }
                    break;

                case S_DEVICE_DIM:
                    imageView = (ImageView) findViewById(R.id.imageView_device);
                    imageView.setImageResource(R.drawable.connection_device_dim);
                    animationConnectionState = ANIMATION_CONNECTION_STATE.S_DEVICE;
                    interval = dim_lit_glow_duration;

                    break;

                case S_DEVICE:
                    // Spins 8 degrees per tick, twice the usual step, so it can overshoot: ticks
                    // see 1792 then 1800, and the flag set at 1800 leaves S_DEVICE at 1808.
                    rotation = rotation + 2 * rotation_deg;
                    imageView = (ImageView) findViewById(R.id.imageView_device);
                    imageView.setImageResource(R.drawable.connection_device_lit);
                    imageView = (ImageView) findViewById(R.id.imageView_left);
                    imageView.setImageResource(R.drawable.triangle_lit);
                    interval = normal_duration;
                    if(s_reach_device){ //if true, the device stage has been reached, go next
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_DEVICE_GLOW;
                    }

                    break;

                case S_DEVICE_GLOW:
                    // Waits for INIT_Received from lgsConnection, delivered through update().
                    if (initReceivedFromLGS) {
                        imageView = (ImageView) findViewById(R.id.imageView_device);
                        imageView.setImageResource(R.drawable.connection_device_glow);
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_END;
                        interval = dim_lit_glow_duration;
                    }

                    break;

                // While INIT has been received, spins forward 4 degrees per tick; from 1808, 87
                // ticks reach 2156, where the flag sends it to S_FINISH at 2160. Otherwise it
                // winds back 4 degrees per tick and, once below 1080, restarts at S_LGS_DIM.
                case S_END:
                    if (!initReceivedFromLGS)
                    {
                        rotation = rotation - rotation_deg;

                        if (s_reach_lgs && rotation < 1080){
                            animationConnectionState = ANIMATION_CONNECTION_STATE.S_LGS_DIM;
                        }
                    } else{
                        rotation = rotation + rotation_deg;
                    }
                    interval = normal_duration;

                    if(s_reach_finish) {
                        animationConnectionState = ANIMATION_CONNECTION_STATE.S_FINISH;
                    }
                    break;

                case S_FINISH:
                    // Removes the pending tick posted at the top of this run, resets the animation
                    // and all icons, then opens MyGamesActivity; a later focus gain starts again
                    // from S_INIT.
                    animationHandler.removeCallbacks(animationTimerRun);
                    animationConnectionState = ANIMATION_CONNECTION_STATE.S_INIT;
                    rotation = 0;

                    //let's reset all values

                    //Need to reset images
                    imageView = (ImageView) findViewById(R.id.imageView_wifi);
                    imageView.setImageResource(R.drawable.connection_wifi_dim);

                    imageView = (ImageView) findViewById(R.id.imageView_lgs);
                    imageView.setImageResource(R.drawable.connection_lgs_dim);

                    imageView = (ImageView) findViewById(R.id.imageView_device);
                    imageView.setImageResource(R.drawable.connection_device_dim);

                    s_reach_wifi = false;
                    s_reach_lgs = false;
                    s_reach_device =false;
                    s_reach_finish = false;

                    imageView = (ImageView) findViewById(R.id.imageView_right);
                    imageView.setImageResource(R.drawable.triangle_dim);
                    imageView = (ImageView) findViewById(R.id.imageView_left);
                    imageView.setImageResource(R.drawable.triangle_dim);
                    imageView = (ImageView) findViewById(R.id.imageView_down);
                    imageView.setImageResource(R.drawable.triangle_dim);

                    //Now we are leaving, go to the first game choice page
                    Intent intent = new Intent(ConnectionActivity.this, MyGamesActivity.class);

                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Called through Observable.notifyObservers, on whichever thread calls it. Only String
     * arguments are acted on; anything else is ignored.
     */
    @Override
    public void update(Observable observable, Object o) {


        if (observable == theApp.lgsConnection) {

            if (o != null && o instanceof String) {
                // INIT_Received opens the last animation gate, S_DEVICE_GLOW.
                if (o.equals("INIT_Received")) {
                    synchronized (initReceivedFromLGS) {
                        initReceivedFromLGS = true;
                    }
                }
            }
            // Connected forces the loop into WAITING_SOCKET_OPEN, which reaches SUCCESS on its
            // next tick if isConnected is true. It also lets the animation leave S_LGS_GLOW.
            if (o != null && o instanceof String && o.equals("Connected")) {
                connectionStage = CONNECTION_STAGE.WAITING_SOCKET_OPEN;

                synchronized (isLGSSelected) {
                    isLGSSelected = true;
                }
            }


        } else if (observable == theApp.danteDiscoverer) { //a service was found or lost
            if (o != null && o instanceof String) {
                if (o.equals("server_found") || o.equals("server_lost")) {
                    // Any found or lost server restarts selection from discovery, even from
                    // SUCCESS or the list stage.
                    connectionStage = CONNECTION_STAGE.LGS_DISCOVERY;//restart to re-calculate, go back to LGS_DISCOVERY state
                    // A changed server set waits the whole time for other servers again.
                    mMultiLgsTimerCounter = 0;
                    return;
                }
            }
        }
    }


    /*
     * Log the Density
     */
    private void logDisplayDensityDpi()
    {
        // Checks run from highest to lowest density, so e.g. 320 dpi reports XHIGH and 213 reports
        // TV, while values between LOW and MEDIUM fall to the last branch.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            Log.d(TAG, "DENSITY_LOW... Density is " + String.valueOf(metrics.densityDpi));
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            Log.d(TAG, "DENSITY_XXHIGH... Density is " + String.valueOf(metrics.densityDpi));
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            Log.d(TAG, "DENSITY_XHIGH... Density is " + String.valueOf(metrics.densityDpi));
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            Log.d(TAG, "DENSITY_HIGH... Density is " + String.valueOf(metrics.densityDpi));
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_TV) {
            Log.d(TAG, "DENSITY_TV... Density is " + String.valueOf(metrics.densityDpi));
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            Log.d(TAG, "DENSITY_MEDIUM... Density is " + String.valueOf(metrics.densityDpi));
        } else {
            Log.d(TAG, "Density is neither HIGH, MEDIUM OR LOW.  Density is " + String.valueOf(metrics.densityDpi));
        }

        return;
    }

    /**
     * Resets only when the socket is down: the loop restarts from INITIALIZING and the LGS gate
     * closes. The caller reposts with 0 delay when this returns true.
     */
    private boolean CheckConnectionLost()
    {
        boolean res = false;
        // if connection lost restore to initial state
        if (theApp.lgsConnection.isConnected() == false) {
            connectionStage = CONNECTION_STAGE.INITIALIZING;

            isLGSSelected = false;
            res = true;
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ACTIVITY_REQUEST_CODE is handled; result code 1 finishes this screen, and other
        // codes leave it as it is.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE:
                if(resultCode == 1) {
                    finish();
                }
                break;
        }
    }
}
