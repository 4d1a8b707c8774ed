/*
 * Holds application-wide state: on creation it classifies the screen as phone-sized or not and
 * starts an empty server set. initialize() must run before the discovery and connection members
 * are used, since it acquires a multicast Wi-Fi lock and creates the connection, the game list and
 * the Dante discoverer with this object as listener. Discovery callbacks replace the server set
 * with the discoverer's visible hosts, and an "INIT_Received" notification from the connection
 * adds the sending computer to it. onStop releases the lock and drops the connection so a later
 * initialize() can rebuild them.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteDiscoverer;
import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteDiscovererListener;
import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteServer;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class ArxControlApp extends Application implements DanteDiscovererListener, Observer {

	private static final String TAG = "ArxControlApp";
	public static final String HOSTNAME = "ArxControlApp";
	private HashSet<DanteServer> servers;

	private boolean mIsInitialized;

	public LgsConnection lgsConnection;
	private WifiManager.MulticastLock multicastLock;
	public DanteDiscoverer danteDiscoverer;
	public boolean isPhoneSize;
	public int screenSize;
	public SupportedGames supportedGames;
	public boolean isMyGamesShown;
	public int settingMainItemIndex;

	@Override
	public void onCreate() {
		super.onCreate();

		// screenLayout packs several fields, and masking keeps only the size bits so they can be
		// compared with the SCREENLAYOUT_SIZE constants.
		screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			isPhoneSize = false;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			isPhoneSize = false;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			isPhoneSize = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			isPhoneSize = true;
		} else {
			// An undefined size leaves isPhoneSize at its default false, so it is treated like a
			// large screen.
			Log.e(TAG, "Screen size is neither xlarge, large, normal or small");
		}
		isMyGamesShown = true;
		mIsInitialized = false;
		servers = new HashSet<DanteServer>();
	}

	public void initialize() {
		// Repeated calls do nothing until onStop clears the flag.
		if (!mIsInitialized) {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifi.createMulticastLock(HOSTNAME);
			// With reference counting, each acquire needs its own release; onStop releases once
			// for each initialize.
			multicastLock.setReferenceCounted(true);
			// Without a held multicast lock, Android Wi-Fi filters out multicast packets not
			// addressed to this device.
			multicastLock.acquire();

			lgsConnection = new LgsConnection(this);
			lgsConnection.addObserver(this);

			supportedGames = new SupportedGames(this);
			supportedGames.prepare();

			mIsInitialized = true;

			// The discoverer reports back through the listener callbacks below, which replace
			// servers.
			danteDiscoverer = new DanteDiscoverer(getApplicationContext(), this);
		}
	}

	public void onStop() {
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
		// Call only after initialize(), because lgsConnection is null before it.
		lgsConnection.deleteObserver(this);
		lgsConnection = null;

		supportedGames = null;
		// Clearing the flag lets the next initialize() acquire a fresh lock and rebuild the
		// connection; danteDiscoverer is kept until then.
		mIsInitialized = false;
	}

	/**
	 * @return true if there is an active network and it is connected
	 */
	public boolean isWifiOK() {
		ConnectivityManager nw = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = nw.getActiveNetworkInfo();
		if (active == null) {
			return false;
		} else {
			return active.isConnected();
		}
	}

	/**
	 * Requires initialize(). Takes the discoverer's hosts only when it sees at least one, and
	 * otherwise returns the last set, which may hold servers added in update().
	 */
	public HashSet<DanteServer> getServiceSet() {
		if (danteDiscoverer.visibleHosts().size() >= 1) {
			servers = danteDiscoverer.visibleHosts();
		}
		return servers;
	}


	@Override
	public void didFindNewDanteServer(DanteServer server) {
		// Each callback swaps in the discoverer's whole set rather than adding or removing the
		// single server.
		servers = danteDiscoverer.visibleHosts();
	}

	@Override
	public void didLoseDanteServer(DanteServer server) {
		servers = danteDiscoverer.visibleHosts();
	}

	@Override
	public void latencyChanged(DanteServer server) {
	}

	@Override
	public void visiblityChangedForServer(DanteServer server) {
		servers = danteDiscoverer.visibleHosts();
	}

	public DanteServer getSelectedServer() {
		// With no explicit choice, this falls back to the first element of servers; HashSet order
		// is unspecified, and the result is null when the set is empty.
		DanteServer server = danteDiscoverer.getSelectedServer();
		if (server == null) {
			if (servers.size() >= 1) {
				server = servers.iterator().next();
			}

		}
		return server;
	}

	public void setSelectedServer(DanteServer server) {
		danteDiscoverer.selectServerForConnection(server);
	}

	public void setSelectedServerByName(String selectedDanteName) {
		// compareTo returning 0 means an exact, case-sensitive match; each matching server is
		// passed to the discoverer in turn.
		for (DanteServer server : servers) {
			int equal = server.getName().compareTo(selectedDanteName);
			if (equal == 0) {
				danteDiscoverer.selectServerForConnection(server);
			}
		}
	}


	public void startConnectionClients() {
		if (lgsConnection != null) {
			// clientsStarted keeps the clients from being started twice; nothing happens before
			// initialize().
			if (!lgsConnection.clientsStarted) {
				lgsConnection.startClients();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		// Once the INIT packet has arrived, add the sending computer to the known servers
		if (observable == lgsConnection) {
			if (data != null && data instanceof String) {
				String res = (String) data;
				int equal = res.compareTo("INIT_Received");
				if (equal == 0) {
					// The server is built from the connection client's INIT data and marked
					// allowed; the next discovery callback replaces the whole set and drops it.
					DanteServer server = new DanteServer();
					server.computerName = lgsConnection.lgsClient.init.computerName;
					server.protocolVersion = lgsConnection.lgsClient.init.protocolNum;
					server.authorizationStatus = Protocol.ACInitAccessType.ACInitAccessTypeAllowed;
					servers.add(server);
				}
			}
		}
	}

	/**
	 * Returns the first exact, case-sensitive name match, or null.
	 */
	public DanteServer getServerByName(String selectedServerName) {
		for (DanteServer server : servers) {
			int equal = server.getName().compareTo(selectedServerName);
			if (equal == 0) {
				return server;
			}
		}
		return null;
	}
}
