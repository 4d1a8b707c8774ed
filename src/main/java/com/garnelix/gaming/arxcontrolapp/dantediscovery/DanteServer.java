/*
 * Holds what discovery knows about one server: its name and GUID from beacons, each address it was
 * heard on, the authorization and protocol version from pongs, a selection flag, and a smoothed
 * latency. Beacons call addAddress. Pongs call newLatencyValue, which updates one address and then
 * folds the mean over all addresses into averageLatency. getLatencyState grades that average.
 */
package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

import java.util.ArrayList;
import java.util.Iterator;

public class DanteServer
{
    private static final String TAG = "DanteServer";
    /**
     * With 0.8, a previous average of 100 ms and a new address mean of 50 ms give 0.8*100 + 0.2*50
     * = 90 ms.
     */
    private static final float PAST_LATENCY_WEIGHT = 0.8f;   // Weight of the previous average in the running latency average

    /**
     * These are inclusive upper bounds for the perfect, good and medium grades in getLatencyState.
     */
    private final int perfectLatencyThreshold = 50;
    private final int goodLatencyThreshold = 80;
    private final int mediumLatencyThreshold = 200;

    public String computerName;
    public String computerGuid;
    public ArrayList<DanteAddress> addresses;
    public long lastSeen;   // epoch time in milliseconds
    public long averageLatency;
    public Protocol.ACInitAccessType authorizationStatus;
    public boolean selectedForConnection;
    public boolean receivedAtLeastOnePong;
    public int protocolVersion;

    public DanteServer()
    {
        addresses = new ArrayList<>();
        averageLatency = 0;
        authorizationStatus = Protocol.ACInitAccessType.ACInitAccessTypeUnknown;
        selectedForConnection = false;
        receivedAtLeastOnePong = false;
        // Empty strings rather than null let equals and hashCode run before a beacon fills these
        // in.
        computerGuid = "";
        computerName = "";
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if(other != null)
        {
            if(other instanceof DanteServer)
            {
                DanteServer otherServer = (DanteServer) other;
                // Servers are equal when either their GUIDs or their names match, so two machines
                // with different GUIDs but the same name compare equal.
                if(otherServer.computerGuid.compareTo(this.computerGuid) == 0)
                {
                    result = true;
                }
                else if(otherServer.computerName.compareTo(this.computerName) == 0)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return this.computerName.hashCode() + (31*17);
    }

    /**
     * Linear search for an exact match on both the address string and the port; returns null when
     * none matches.
     */
    private DanteAddress getDanteAddress(String addressString, int port)
    {
        DanteAddress retAddress = null;

        Iterator<DanteAddress> iter = addresses.iterator();
        while(iter.hasNext())
        {
            DanteAddress tempAddress = iter.next();
            // Same address
            if(tempAddress.getAddressString().compareTo(addressString) == 0)
            {
                // Same port
                if(tempAddress.getPort() == port)
                {
                    retAddress = tempAddress;
                    break;
                }
            }
        }

        return retAddress;
    }

    public void addAddress(String addressString, int port)
    {
        DanteAddress queriedAddress = getDanteAddress(addressString, port);

        // If address is new, add it to list
        if(queriedAddress == null)
        {
            DanteAddress newAddr = new DanteAddress();
            newAddr.setAddressString(addressString);
            newAddr.setPort(port);
            addresses.add(newAddr);
        }
    }

    public void newLatencyValue(long latencyValue, String addressString, int port)
    {
        DanteAddress queriedAddress = getDanteAddress(addressString, port);
        // A pong from an address not in the list updates no address, but the average below is
        // still recomputed.
        if(queriedAddress != null)
        {
            queriedAddress.updateLatency(latencyValue);
        }

        long addressAverageLatency = 0;
        int count = 0;
        for(DanteAddress addr: addresses)
        {
            addressAverageLatency += addr.getLatency();
            count++;
        }

        if(count > 0)
        {
            // Integer division truncates: per-address latencies of 40 and 61 ms give 101 / 2 = 50.
            addressAverageLatency /= count;
        }
        else
        {
            addressAverageLatency = 0;
        }

        // The first measurement seeds the average, which otherwise would start from 0 ms.
        averageLatency = (averageLatency == 0) ? addressAverageLatency
                : (long)(PAST_LATENCY_WEIGHT * averageLatency + (1-PAST_LATENCY_WEIGHT)*addressAverageLatency);

        // The blend above casts to long and drops the fraction, and any average that reaches 0 is
        // replaced outright by the next mean.
        Log.v(TAG, "New latency received for " + getName() + " : " + latencyValue + " average : " + averageLatency);
    }

    public String getName()
    {
        return computerName;
    }

    public DanteServerLatencyState getLatencyState()
    {
        DanteServerLatencyState retVal;

        // Before any pong the average is 0, so a new server grades as perfect; 120 ms grades as
        // medium and 201 ms as poor.
        if(averageLatency <= perfectLatencyThreshold)
        {
            retVal = DanteServerLatencyState.DANTE_LATENCY_PERFECT;
        }
        else if(averageLatency <= goodLatencyThreshold)
        {
            retVal = DanteServerLatencyState.DANTE_LATENCY_GOOD;
        }
        else if(averageLatency <= mediumLatencyThreshold)
        {
            retVal = DanteServerLatencyState.DANTE_LATENCY_MEDIUM;
        }
        else
        {
            retVal = DanteServerLatencyState.DANTE_LATENCY_POOR;
        }

        return retVal;
    }

    public boolean isSelectedForConnection()
    {
        return selectedForConnection;
    }

    public void setSelectedForConnection(boolean value)
    {
        selectedForConnection = value;
    }
}
