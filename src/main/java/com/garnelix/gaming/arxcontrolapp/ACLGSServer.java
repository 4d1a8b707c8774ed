package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;

import java.net.InetAddress;

public class ACLGSServer {
    
    private String computerName;
    private int port;
    private int protocolVersion;
    private InetAddress inetAddress;
    private String[] allowedDevices;
    
    private boolean isConnectionAuthorized;
    
    public int lightHouseCounter;
    
    public ACLGSServer(String computer, String host, int port_value,
            int protocol, InetAddress address) {
        computerName = computer;
        port = port_value;
        protocolVersion = protocol;
        inetAddress = address;
        isConnectionAuthorized = true; //Assume we are allowed to connect, because of lighthouse, change if jmdns is used
    }
    
    public String getDisplayName() {
        return computerName;
    }
    
    public void setAllowedDevices(String allowed, Context cxt) {
        isConnectionAuthorized = false; //set that we aren't allowed to connect
        if (allowed.compareTo("*") == 0) { //all devices are allowed to connect
            isConnectionAuthorized = true;
        } else { //see if our device is in the list of allowed devices
            allowedDevices = allowed.split(",");
            for (String checkAllowed : allowedDevices) {
                if (checkAllowed.compareTo(Settings.getDeviceUUIDString(cxt)) == 0) {
                    isConnectionAuthorized = true;
                }
            }
        }
    }
    
    public boolean isConnectionAuthorized() {
        return isConnectionAuthorized;
    }
    
    public int getProtocolNumber() {
        return protocolVersion;
    }
    
    public int getPort() {
        return port;
    }
    
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    @Override
    public boolean equals(Object compareTo) {
        boolean result = false;
        if (compareTo instanceof ACLGSServer) {
          ACLGSServer compareToServer = (ACLGSServer) compareTo;
          result = (compareToServer.getDisplayName().compareTo(getDisplayName()) == 0) && //servers have the same name and
                      compareToServer.getProtocolNumber() == protocolVersion; //same protocol version
        }
        return result;
    }

    @Override
    public int hashCode() {
      return getDisplayName().hashCode() * 31 + protocolVersion; //the fields equals compares
    }
    
}
