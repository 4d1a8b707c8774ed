package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Settings;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks servers seen by UDP beacon on the broadcast port, pings each one on a timer and reports
 * found, lost, visibility and latency changes both to the listener and to observers.
 */
public class DanteDiscoverer extends Observable
{
    private final String TAG = "DanteDiscoverer";

    private Map<String, DanteServer> serverMap;

    private DatagramSocket udpSocket;
    private DanteDiscovererListener listener;

    private short pingCounter;
    private ArrayList<DantePingPacket> outstandingPings;

    private Context ctxt;

    private Timer checkForLostServersTimer;
    private static final long CHECK_FOR_SERVER_RATE_MS = 3000;
    /**
     * Ten times the check rate of 3000 ms, so a server stays in the map for at least 30 s after
     * its last beacon and is removed within one further check period.
     */
    private final long SERVER_BEACON_TIMEOUT_MS = 30000;  // If we don't see a server's beacon for this many milliseconds, consider it gone

    private Timer pingTimer;

    /**
     * Caps the ping list so that pings whose pong never arrives cannot grow it without bound.
     */
    private final int maxOutstandingPings = 50;

    private String deviceUUID;
    private String deviceName;

    public static final String SERVER_VISIBILITY_CHANGED = "server_visibility_changed";
    public static final String SERVER_LATENCY_CHANGED = "server_latency_changed";
    public static final String NEW_SERVER_FOUND = "server_found";
    public static final String SERVER_LOST = "server_lost";

    public DanteDiscoverer(Context ctxtIn, DanteDiscovererListener newListener)
    {
        listener = newListener;
        serverMap = new ConcurrentHashMap<>();
        pingCounter = 0;
        outstandingPings = new ArrayList<>();
        ctxt = ctxtIn;
        deviceUUID = Settings.getDeviceUUIDString(ctxt);
        deviceName = Build.MODEL;

        // Schedule task to check if a Dante machine is lost
        checkForLostServersTimer = new Timer();
        // Both timers start with zero delay and run on their own timer threads, while beacons and
        // pongs change serverMap on the UI thread; the concurrent map lets both iterate it then.
        checkForLostServersTimer.scheduleAtFixedRate(new CheckForLostServerTask(), 0, CHECK_FOR_SERVER_RATE_MS);

        // Schedule task to ping all known Dante machines
        pingTimer = new Timer();
        // The ping interval is in seconds and is turned into milliseconds here, giving 5 * 1000 =
        // 5000 ms.
        pingTimer.scheduleAtFixedRate(new PingServersTask(), 0, DanteProtocol.DANTE_PING_INTERVAL*1000);

        // The socket is created inside the background task, so a ping timer firing before that
        // task has run sees a null udpSocket; the resulting exception is not caught by the
        // IOException handlers.
        setupUdpSocket();
    }

    /**
     * Creates a UDP socket and receives packets in an asynchronous listening loop
     */
    private void setupUdpSocket()
    {
        udpSocketTask task = new udpSocketTask();
        task.execute();
    }

    private class udpSocketTask extends AsyncTask<Void, Object, Long> 
    {
        private boolean connected;

        protected Long doInBackground(Void... params) 
        {
            connected = true;

            try 
            {
                // Keep a socket open to listen to the UDP packets sent by the servers
                udpSocket = new DatagramSocket(DanteProtocol.DANTE_BROADCAST_PORT);

                // Nothing clears this flag from outside, so the loop only ends
                // when receive throws.
                while(connected)
                {
                    // A fresh buffer for each packet, because the packet is handed to the UI
                    // thread through publishProgress and a reused buffer could be overwritten
                    // before it is parsed.
                    byte[] buf = new byte[2048];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);                    
                    udpSocket.receive(packet);
                    // The sender address is taken here on the background thread and passed along
                    // with the packet, so the UI-thread handler does not have to look it up.
                    publishProgress(packet, packet.getAddress().getHostAddress());
                }

            } 
            catch (Exception e)
            {
                connected = false;
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Object... args) 
        {
            if (args.length >= 2 && args[0] instanceof DatagramPacket && args[1] instanceof String)
            {
                // parse the received UDP packet here
                DatagramPacket receivedPacket = (DatagramPacket)args[0];
                String senderAddr = (String)args[1];

                // getData returns the whole 2048 byte buffer, not only the received length, so the
                // remaining bytes are zero. The parsers rely on fixed offsets rather than on the
                // packet length.
                byte[] data = receivedPacket.getData();
                
                if(data.length <= 0)
                {
                    Log.e(TAG, "socket udp received empty packet");
                }

                // The first byte selects the packet type; ping packets and unknown types are
                // ignored.
                int packetType = data[0];
                if(packetType == DanteProtocol.DantePacketType.DANTE_PACKET_BEACON.getValue())
                {
                    handleBeacon(data, senderAddr);
                }
                else if(packetType == DanteProtocol.DantePacketType.DANTE_PACKET_PONG.getValue())
                {
                    handlePong(data, senderAddr);
                }
            }
            else
            {
                Log.e(TAG, "wrong params in onProgressUpdate");
            }
        }

        protected void onPostExecute(Long result) 
        {
            Log.v(TAG, "socket udp receiving loop complete");
        }
    }

    private class CheckForLostServerTask extends TimerTask
    {
        @Override
        public void run()
        {
            long currentTime = System.currentTimeMillis();
            Iterator<Map.Entry<String, DanteServer>> iter = serverMap.entrySet().iterator();
            while(iter.hasNext())
            {
                Map.Entry<String, DanteServer> entry = iter.next();
                DanteServer server = entry.getValue();

                // Uses wall-clock time, the same clock that set lastSeen in handleBeacon.
                long deltaTime = currentTime - server.lastSeen;
                if(deltaTime > SERVER_BEACON_TIMEOUT_MS)
                {
                    Log.v(TAG, "Server " + server.getName() + " expired. Did not see a beacon from this machine since " + deltaTime + " ms");

                    // Notify listener that we lost this Dante server
                    listener.didLoseDanteServer(server);

                    // setChanged must come before notifyObservers, or Observable does not deliver
                    // the event. The iterator's remove is the only safe way to drop an entry
                    // during iteration.
                    setChanged();
                    iter.remove();
                    notifyObservers(SERVER_LOST);
                }
                else
                {
                    Log.v(TAG, "Server " + server.getName() + " still alive, last seen :" + deltaTime + " ms ago");
                }
            }
        }
    }

    private class PingServersTask extends TimerTask
    {
        @Override
        public void run()
        {
            for(DanteServer server: serverMap.values())
            {
                Log.v(TAG, "Pinging " + server.getName());
                DantePingPacket pingPacket = new DantePingPacket();
                // The short counter wraps from 32767 to -32768 after enough pings, which breaks
                // the "smallest id is oldest" assumption used when trimming the list.
                pingPacket.packetId = pingCounter++;
                pingPacket.deviceGuid = deviceUUID;
                pingPacket.deviceName = deviceName;
                pingPacket.timestamp = System.currentTimeMillis();
                pingPacket.deviceType = Protocol.ACHeloDeviceType.ACHeloDeviceTypeAndroid;

                // Tell the server whether it is selected for connection
                pingPacket.connectToMe = server.isSelectedForConnection();

                try 
                {
                    ByteBuffer packetData = pingPacket.getByteBuffer();

                    // Send this ping to every address that the server is visible on
                    for(DanteAddress address: server.addresses)
                    {
                        // The same buffer is sent to every address; the same ping object, with one
                        // id, is recorded once for each address.
                        DatagramPacket packet = new DatagramPacket(packetData.array(), packetData.array().length, address.getInetAddress(), DanteProtocol.DANTE_BROADCAST_PORT);
                        udpSocket.send(packet);

                        // Keep track of our most recent ping requests
                        synchronized (outstandingPings)
                        {
                            if(outstandingPings.size() >= maxOutstandingPings)
                            {
                                // Remove oldest outstanding ping
                                int minPingId = pingCounter;
                                DantePingPacket minPacket = outstandingPings.get(0);

                                for(DantePingPacket outPacket: outstandingPings)
                                {
                                    if(outPacket.packetId < minPingId)
                                    {
                                        minPingId = outPacket.packetId;
                                        minPacket = outPacket;
                                    }
                                }

                                // remove(Object) goes through equals, which compares only the
                                // packetId, so it removes the first entry with that id.
                                outstandingPings.remove(minPacket);
                            }

                            outstandingPings.add(pingPacket);
                        }
                    } 
                } 
                catch (UnsupportedEncodingException e) 
                {
                    e.printStackTrace();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses a received beacon packet
     */
    private void handleBeacon(byte[] data, String senderAddress)
    {
        // The beacon constructor copies only the first 263 bytes. The packet is accepted only if
        // its CRC matches.
        DanteUdpBeacon beacon = new DanteUdpBeacon(data);
        if(beacon.parse())
        {
            // Servers are keyed by the GUID in the beacon. One server can collect several sender
            // addresses over time.
            if(serverMap.containsKey(beacon.computerGuid) == false)
            {
                // New server found
                DanteServer newServer = new DanteServer();
                newServer.computerName = beacon.computerName;
                newServer.computerGuid = beacon.computerGuid;
                // A server is only added to the map here. Listeners are told about it later, when
                // the first pong arrives in handlePong.
                newServer.addAddress(senderAddress, DanteProtocol.DANTE_BROADCAST_PORT);
                newServer.lastSeen = System.currentTimeMillis();
                serverMap.put(newServer.computerGuid, newServer);
            }
            else
            {
                // We've already seen this server. Update the lastSeen
                DanteServer currentServer = serverMap.get(beacon.computerGuid);
                currentServer.lastSeen = System.currentTimeMillis();
                currentServer.addAddress(senderAddress, DanteProtocol.DANTE_BROADCAST_PORT);
            }
        }
        else
        {
            Log.e(TAG, "Could not parse udpBeacon");
        }
    }

    /**
     * Parses a received pong packet
     */
    private void handlePong(byte[] data, String senderAddress)
    {
        DantePongPacket pongPacket = new DantePongPacket(data);
        if(pongPacket.parse())
        {
            // Pongs from a GUID that has not yet sent a beacon are dropped.
            DanteServer senderServer = serverMap.get(pongPacket.computerGUID);

            if(senderServer != null)
            {
                Protocol.ACInitAccessType serverPreviousAuth = senderServer.authorizationStatus;
                boolean serverPreviousPongState = senderServer.receivedAtLeastOnePong;

                senderServer.receivedAtLeastOnePong = true;
                senderServer.protocolVersion = pongPacket.protocolVersion;

                // Update the server's authorization status
                senderServer.authorizationStatus = pongPacket.accessType;

                // The first pong turns a server from merely heard into found and visible, which is
                // what visibleHosts checks.
                if(serverPreviousPongState == false)
                {
                    // Notify listener that we found a new Dante Server
                    listener.didFindNewDanteServer(senderServer);

                    // Notify listener that our visibility on this new Dante server changed..we went from invisible to visible
                    listener.visiblityChangedForServer(senderServer);

                    setChanged();
                    notifyObservers(NEW_SERVER_FOUND);
                    setChanged();
                    notifyObservers(SERVER_VISIBILITY_CHANGED);
                }

                // Fires again after the first pong when the access type moved away from its
                // initial Unknown value, so a single pong can send two visibility events.
                if(serverPreviousAuth != pongPacket.accessType)
                {
                    // Notify the listener if our visibility on this server changed
                    listener.visiblityChangedForServer(senderServer);

                    setChanged();
                    notifyObservers(SERVER_VISIBILITY_CHANGED);
                }

                // Update the latency for this server
                // Search for the ping that this pong is answering to
                DantePingPacket outstandingPing = null;
                synchronized (outstandingPings)
                {
                    Iterator<DantePingPacket> iter = outstandingPings.iterator();
                    while(iter.hasNext())
                    {
                        DantePingPacket currentPacket = iter.next();
                        // Pong packet ids are compared with the int value of the ping's short id,
                        // so this only matches when the ping id was not negative.
                        if(currentPacket.packetId == pongPacket.packetId)
                        {
                            outstandingPing = currentPacket;
                            long currentTimeStamp = System.currentTimeMillis();
                            long deltaTime = currentTimeStamp - currentPacket.timestamp;
                            // Round-trip time in milliseconds, measured from the moment the ping
                            // was built to the moment the pong is handled on the UI thread.
                            senderServer.newLatencyValue(deltaTime, senderAddress, DanteProtocol.DANTE_BROADCAST_PORT);
                            listener.latencyChanged(senderServer);
                            setChanged();
                            notifyObservers(SERVER_LATENCY_CHANGED);
                            break; // one pong answers one ping, sent to one address
                        }
                    }

                    // Removed after the loop because removing inside the for-each style scan would
                    // throw ConcurrentModificationException.
                    if(outstandingPing != null)
                    {
                        outstandingPings.remove(outstandingPing);
                    }
                }
            }
        }
        else
        {
            Log.e(TAG, "Could not parse pongPacket");
        }
    }

    /**
     * Retrieves the server that is currently selected for connection
     * @return the selected server, or null if none is selected
     */
    public DanteServer getSelectedServer()
    {
        DanteServer retServer = null;

        Iterator<DanteServer> iter = serverMap.values().iterator();
        while(iter.hasNext())
        {
            DanteServer currentServer = iter.next();

            if(currentServer.isSelectedForConnection())
            {
                retServer = currentServer;
                break;
            }
        }

        return retServer;
    }

    /**
     * Selects a Dante server for connection
     * By definition of this function, only one server can be selected at a time
     */
    public void selectServerForConnection(DanteServer selectedServer)
    {
        Iterator<DanteServer> iter = serverMap.values().iterator();
        while(iter.hasNext())
        {
            DanteServer currentServer = iter.next();

            // Compares references, so a server that is equal but is a different object is
            // deselected.
            if(currentServer == selectedServer)
            {
                currentServer.setSelectedForConnection(true);
            }
            else
            {
                currentServer.setSelectedForConnection(false);
            }
        }
    }

    /**
     * Returns a set of Dante Servers that are currently 'visible' to this tablet
     * i.e. all the servers that we can attempt to connect to at any given time
     */
    public HashSet<DanteServer> visibleHosts()
    {
        HashSet<DanteServer> retSet = new HashSet<>();
        Iterator<DanteServer> iter = serverMap.values().iterator();
        while(iter.hasNext())
        {
            DanteServer currentServer = iter.next();
            // Visible means at least one pong has been received and the server did not answer with
            // Backoff.
            if(currentServer.authorizationStatus != Protocol.ACInitAccessType.ACInitAccessTypeBackoff && currentServer.receivedAtLeastOnePong)
            {
                retSet.add(currentServer);
            }
        }
        return retSet;
    }
}
