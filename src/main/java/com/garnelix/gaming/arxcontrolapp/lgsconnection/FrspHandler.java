package com.garnelix.gaming.arxcontrolapp.lgsconnection;

/**
 * Implemented by commands that wait for file data; a true result means the FRSP belonged to that
 * command.
 */
public interface FrspHandler {
    // onReceived return true if it is matched.
    boolean onReceived(CmdFRSP cmdFrsp);
}
