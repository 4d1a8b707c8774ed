/*
 * Holds the protocol version number and two enums whose getValue returns each constant's fixed id.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

public class Protocol {
    public final static int PROTOCOL_VERSION = 19;
    public enum ACInitAccessType {

        /**
         * The ids equal the ordinals now, but getValue keeps each number fixed even if constants
         * are reordered.
         */
        ACInitAccessTypeDenied(0), ACInitAccessTypeAllowed(1), ACInitAccessTypePending(2), ACInitAccessTypeBackoff(3), ACInitAccessTypeUnknown(4);
        private final int id;
        private ACInitAccessType(int id) { this.id = id; }
        public int getValue() { return id; }

    }
    public enum ACHeloDeviceType {

        ACHeloDeviceTypeUnknown(0), ACHeloDeviceTypeiPhone(1), ACHeloDeviceTypeiPad(2), ACHeloDeviceTypeAndroid(3);
        private final int id;

        private ACHeloDeviceType(int id) { this.id = id; }

        public int getValue() { return id; }
    }
}
