/*
 * Advertises this device over mDNS and discovers servers on the local Wi-Fi, keeping only those
 * whose allowed list admits this device. initialize creates the JmDNS instance and registers the
 * device's own service on a background thread. discoverServices then attaches a listener whose
 * callbacks build ACLGSServer entries into serverSet or remove them from it. Each change notifies
 * observers. All access to serverSet is synchronized on the set, because listener callbacks arrive
 * on JmDNS threads. discoverServices must run after jmdns exists, and getServer needs serverSet to
 * have been created by discoverServices.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Random;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class JmDNSHelper extends Observable {
	private static final String TAG = "JmDNSHelper";
	private final static String SERVICE_TYPE = "_arxcontrol._tcp.local.";
	/**
	 * Created lazily by discoverServices and used as the lock for every read and write of the
	 * discovered servers.
	 */
	private HashSet<ACLGSServer> serverSet;
	private WifiManager wifiMgr;
	private Context mContext;
	private ArxControlApp theApp;

	/**
	 * Stays null until the background registration succeeds, and is reset to null if it fails;
	 * isReady reports this.
	 */
	private JmDNS jmdns = null;
	private ServiceInfo serviceInfo = null;

	public static final String PROTOCOL_ID = "protocol";

	public static final int PROTOCOL_VERSION = 19;
	public static int recevingPort = 59000;

	private ServiceListener listener = null;
	/**
	 * Milliseconds that requestServiceInfo may wait for a service to resolve.
	 */
	private static int REQUEST_SERVICE_INFO_TIMEOUT = 5000;

	/**
	 * Runs off the caller's thread because JmDNS.create and registerService do network I/O. It
	 * binds to the Wi-Fi address and publishes this device's service, whose TXT record is later
	 * rewritten.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				InetAddress addr = getDeviceIpAddress(wifiMgr);
				jmdns = JmDNS.create(addr, "ArxControlApp");
				serviceInfo = ServiceInfo.create("_arxcontrolapp._tcp.local.",
						"androidDevice",
						59000, "test");
				jmdns.registerService(serviceInfo);
			} catch (IOException e) {
				e.printStackTrace();
				jmdns = null;
			}
		}
	};

	/**
	 * Returns before jmdns exists, so callers can poll isReady before discovering or updating the
	 * TXT record.
	 */
	public void initialize(WifiManager wifi, Context cxt) {
		wifiMgr = wifi;
		mContext = cxt;
		theApp = (ArxControlApp)mContext.getApplicationContext();
		Thread t = new Thread(runnable);
		t.start();
	}

	public void close() {
		// remove the listener and services
		new Thread(new Runnable() {
			public void run() {
				removeServiceListener();
				try {
					if (jmdns != null) {
						jmdns.unregisterAllServices();
						jmdns.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to close Jmdns!!!");
				}
			}
		}).start();
	}

	public boolean isReady() {
		return (jmdns != null);
	}

	public void discoverServices() {
		// A non-null listener means discovery is already running, so repeated calls do nothing
		// until stopDiscovery clears it.
		if (listener == null){
			if (serverSet == null)
		        serverSet = new HashSet<ACLGSServer>();
		    
		    initServiceListener();
		}
	}

	public void stopDiscovery() {
		removeServiceListener();
	}

	private InetAddress getDeviceIpAddress(WifiManager wifi) {
		InetAddress result = null;
		try {
			// fallback address
			result = InetAddress.getByName("10.0.0.2");

			// figure out our wifi address, otherwise bail
			WifiInfo wifiinfo = wifi.getConnectionInfo();
			int intaddr = wifiinfo.getIpAddress();
			// WifiInfo stores the first octet in the low byte, so 0x0100A8C0 becomes bytes 192,
			// 168, 0, 1.
			byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff),
					(byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
					(byte) (intaddr >> 24 & 0xff) };
			result = InetAddress.getByAddress(byteaddr);
		} catch (UnknownHostException ex) {
			Log.w(TAG, String.format("getDeviceIpAddress Error: %s",
					ex.getMessage()));
		}

		return result;
	}

	public void updateTxtRecordForAllowedServer(ACLGSServer server){
		HashMap<String, String> txtRecordMap = new HashMap<String, String>();
		
		txtRecordMap.put("allowed", server.getDisplayName());
		txtRecordMap.put("deviceID", Settings.getDeviceUUIDString(theApp));
		// nextInt(100) yields 0 to 99, so two successive updates may carry the same value.
		txtRecordMap.put("updateID", Integer.toString(new Random().nextInt(100)));
		
		// Replaces the TXT record of the service registered by the background runnable.
		serviceInfo.setText(txtRecordMap);
	}
	
	private void initServiceListener() {
		// start a new service lister
		jmdns.addServiceListener(SERVICE_TYPE,
				listener = new ServiceListener() {
					@Override
					public void serviceResolved(ServiceEvent event) {
						ServiceInfo si = event.getInfo();
						si.getPropertyNames();
						resolveService(si);
					}

					@Override
					public void serviceRemoved(ServiceEvent event) {
						// a removed service has no resolved address left; find its server by name
						ACLGSServer removed = getServer(event.getName());
						if (removed != null) removeService(removed.getInetAddress());
					}

					@Override
					public void serviceAdded(ServiceEvent event) {
						// Resolve the service IP
						jmdns.requestServiceInfo(event.getType(),
								event.getName(), REQUEST_SERVICE_INFO_TIMEOUT);
						addService(event.getName());
					}
				});
	}

	private void addService(String serviceName)
	{
	}
	
	private void removeService(InetAddress serviceAddress) {
	    synchronized(serverSet){
    		// Every entry with a matching address is dropped, and iter.remove avoids a
    		// ConcurrentModificationException during the loop.
    		Iterator<ACLGSServer> iter = serverSet.iterator();
    		while (iter.hasNext()) {
    		  ACLGSServer checkServer = iter.next();
    			if (checkServer.getInetAddress().equals(serviceAddress)) { //found
    				iter.remove();
    			}
    		}
	    }
		
		// Observers are notified even when nothing matched; setChanged is required or
		// notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}

	private void resolveService(ServiceInfo si) {
	    synchronized(serverSet){
    		// Takes the first host and IPv4 address, and parses the protocol property with
    		// Integer.parseInt, which throws on a missing or non-numeric value.
    		ACLGSServer checkServer =
    				new ACLGSServer(si.getName(), si.getHostAddresses()[0], si.getPort(),
    				                Integer.parseInt(si.getPropertyString(PROTOCOL_ID)), si.getInet4Addresses()[0]); //create new server
    		checkServer.setAllowedDevices(si.getPropertyString("allowed"), mContext); //check to see if we are allowed to connect
    		
    		if (checkServer.isConnectionAuthorized()) {
    			// HashSet uses ACLGSServer.equals (name plus protocol), so a re-resolved server is
    			// not added again and the existing entry keeps its address.
    			serverSet.add(checkServer);
    		}
	    }

		setChanged();
		notifyObservers();
	}

	private void removeServiceListener() {
		if (listener != null) {
			jmdns.removeServiceListener(SERVICE_TYPE, listener);
			listener = null;
		}
	}

	public String [] getServiceNameList() {
	    
	    String [] list;
	    
	    // Before discoverServices runs, callers get null rather than an empty array.
	    if (serverSet == null) {
	    	Log.e(TAG, "serverSet is null!!!");
	    	list = null;
	    }
	    else {
		
	        synchronized(serverSet){
	            // The array is sized and filled under the same lock, so the size matches the
	            // number of names written.
	            list = new String[serverSet.size()];
		
	            int i = 0;
	            for (ACLGSServer currentServer : serverSet) {
	                list[i++] = currentServer.getDisplayName();
	            }
	        }
	    }
	        
		return list;
	}
	
	public HashSet<ACLGSServer> getServerSet() {
	    return serverSet;
	}

	public ACLGSServer getServer(String serviceName) {
	    synchronized(serverSet){
    		Iterator<ACLGSServer> iter = serverSet.iterator();
    		while (iter.hasNext()) {
    		    ACLGSServer checkServer = iter.next();
    			// Matches on display name alone and returns the first hit, whatever its protocol.
    			if (checkServer.getDisplayName().compareTo(serviceName) == 0) { //found
    				return checkServer;
    			}
    		}
	    }
		return null;
	}
}
