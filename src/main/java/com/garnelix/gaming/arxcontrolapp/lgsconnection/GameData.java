/*
 * Plain field holder for one game: id, title, icon bytes, running and SDK flags, and a date.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import java.util.Date;

public class GameData {
    public String gameID;
    public String title;
    public byte[] iconImage;
    public boolean running;
    public boolean sdkEnabled;
    public Date date;
}
