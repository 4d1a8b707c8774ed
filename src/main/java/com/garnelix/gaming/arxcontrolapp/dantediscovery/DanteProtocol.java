package com.garnelix.gaming.arxcontrolapp.dantediscovery;

public class DanteProtocol
{
    /**
     * Defines the port that the tablet uses to receive beacons and to exchange ping and pong packets
     */
    public static final int DANTE_BROADCAST_PORT = 54915; 

    /**
     * Defines the port used for the connection between the tablet and the server.
     */
    public static final int DANTE_CONNECTION_PORT = 54644;

    public static final int MAX_BUFFER = 128;

    /**
     * This size is used to determine the width of the fixed length strings sent in the packets
     */
    public static final int GUID_SIZE = 128;

    /**
     * Both intervals are in seconds.
     */
    public static final int DANTE_BROADCAST_INTERVAL = 3;
    public static final int DANTE_PING_INTERVAL = 5;

    /**
     * The values are the first byte on the wire and must match each enum's position, because the
     * parsers index values() by that byte.
     */
    public enum DantePacketType
    {
        DANTE_PACKET_BEACON (0),
        DANTE_PACKET_PING(1),
        DANTE_PACKET_PONG(2);

        private final int id;

        DantePacketType(int id)
        {
            this.id = id;
        }

        public int getValue()
        {
            return id;
        }
    }

    public class udpPingFromDevice
    {
    }
}
