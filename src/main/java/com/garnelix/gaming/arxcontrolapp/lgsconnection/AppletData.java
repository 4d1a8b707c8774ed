/*
 * Plain holder for one applet's fields, filled by CmdAPLS.parse, with no behaviour of its own.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

public class AppletData {
    public String id;
    public int flags;
    public String name;
    public byte[] icon;
    public String indexFile;
    public String indexMiniFile;
    public String lastPropertyUpdate;
    public boolean isCurrentlyInFullState;
}
