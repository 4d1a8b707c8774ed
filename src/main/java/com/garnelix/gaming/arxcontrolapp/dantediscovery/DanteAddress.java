package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One address and port a Dante server was heard on, with the last round trip measured to it.
 */
public class DanteAddress
{
    private String addressString;
    private int port;
    private long latency;   // ms, 0 until measured

    public String getAddressString()
    {
        return addressString;
    }

    public void setAddressString(String addressString)
    {
        this.addressString = addressString;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public InetAddress getInetAddress() throws UnknownHostException
    {
        return InetAddress.getByName(addressString);
    }

    public void updateLatency(long latencyMs)
    {
        latency = latencyMs;
    }

    public long getLatency()
    {
        return latency;
    }
}
