package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class ACLighthouse extends Observable {
    
    static final String TAG = "ACLighthouse";
    
    private Context                 mContext;
    private final int               ACLIGHTHOUSE_RESPONSE_LENGTH = 32;
    public static final int         ACLIGHTHOUSE_RESPONSE_TIME = 1000;
    private final int               PORT = 54045;
    private volatile boolean		waitingForResponses = false;

    private Timer                   blastTimer;

    public final static String      LIGHTHOUSE_NEW_SERVER_LIST = "Lighthouse_New_Server_List";
    
    private HashSet<ACLGSServer> servers;
    
    public ACLighthouse(Context context) {
        mContext = context;
        servers = new HashSet<ACLGSServer>();
        blastTimer = new Timer();
    }
    
    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        InetAddress broadcast = null;
        if (dhcp != null) {
            int broadcastInt = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++)
              quads[k] = (byte) ((broadcastInt >> k * 8) & 0xFF);
            broadcast = InetAddress.getByAddress(quads);
        }
        return broadcast;
    }
    
    public void blast() {
    	servers.clear(); //if we were already searching, let's clear the old list!
        try { 
        	new Thread(new Runnable() {
        		public void run() {
                	DatagramSocket socket = null;
                	try {
                		byte[] data = {0}; //broadcast just needs to know what port its sending to, and does not need any data...
                		socket = new DatagramSocket(0);
                		socket.setBroadcast(true);
                		socket.setSoTimeout(ACLIGHTHOUSE_RESPONSE_TIME); //wake up to see the flag cleared
                		DatagramPacket packet = new DatagramPacket(data, data.length,
                				getBroadcastAddress(), PORT);
                		socket.send(packet);
                		waitingForResponses = true;
                		if (blastTimer == null) blastTimer = new Timer();
                		//wait and then blast done after finished searching
                		blastTimer.schedule(new blastTimerTask(),
                						ACLIGHTHOUSE_RESPONSE_TIME);
                
                		//now let's wait for responses
                		while (waitingForResponses) { //keep waiting for responses until no more responses are coming in
                			//receive response
                			byte[] buf2 = new byte[100]; //should never need more then 100 bytes?
                			DatagramPacket responsePacket = new DatagramPacket(buf2, buf2.length);
                			try {
                				socket.receive(responsePacket);
                			} catch (SocketTimeoutException e) {
                				continue; //no response yet, check the flag again
                			}
                			//we have a response!
                			byte []dataP = responsePacket.getData();
                			int index[] = new int[1];
                			index[0] = 0;
                			final ACLGSServer server;
                			int protocol_number, port_number;
                			String computer_name, host_name, allowed_devices;
                			
                			//let's read the data and save it!
                			//make sure it isn't incomplete data:
                			if (responsePacket.getLength() <= ACLIGHTHOUSE_RESPONSE_LENGTH) { //response data is not complete, discard
                				continue;
                			}
                			
                			//parse server data
                			protocol_number = Utils.parsePayloadINT(dataP, index);
                			computer_name = Utils.parsePayloadUTF8(dataP, index);
                			host_name = Utils.parsePayloadUTF8(dataP, index);
                			port_number = Utils.parsePayloadINT(dataP, index);
                			allowed_devices = Utils.parsePayloadUTF8(dataP, index);
                			server = new ACLGSServer(computer_name, host_name, port_number, protocol_number, responsePacket.getAddress());

                			//see if device is registered to use this server
                			server.setAllowedDevices(allowed_devices, mContext);
                			if (server.isConnectionAuthorized()) { //we may connect to this server, add to known servers set
                				Handler mainHandler = new Handler(mContext.getMainLooper()); //need to be in UI thread since UI code called

                				Runnable execMeth = new Runnable() {
                					@Override
                					public void run() {
                						receivedServerPing(server);
                					}
                				};
                				mainHandler.post(execMeth);
                			}
                		}
                	} catch (Exception e) {
                		waitingForResponses = false;
                		e.printStackTrace();
                	} finally {
                		if (socket != null) socket.close();
                	}
        		}
        	}).start();

        } catch (Exception e) {
        	waitingForResponses = false;
        	e.printStackTrace();
        }
    }
    
    private void notifyListeners(Object data) {
        setChanged();
        notifyObservers(data);
    }
    
    public void receivedServerPing (ACLGSServer server) {
        boolean existingServer = servers.contains(server);
        
        if (!existingServer) {
            servers.add(server);
            announcePendingChanges();
        } 
    }
    
    public void announcePendingChanges() {
        notifyListeners(LIGHTHOUSE_NEW_SERVER_LIST);
    }
    
    public HashSet<ACLGSServer> getServerSet() {
        return servers;
    }
    
    class blastTimerTask extends TimerTask
    {
    	public void run()
    	{
    		waitingForResponses = false; //no longer waiting for responses!
    		blastTimer.cancel(); //stop the timer, this was only once
    		blastTimer.purge();
    		blastTimer = null;
    		new Handler(mContext.getMainLooper()).post(new Runnable() { //observers update the UI
    			@Override
    			public void run() {
    				announcePendingChanges();
    			}
    		});
    	}
    }
}
