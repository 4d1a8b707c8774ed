/*
 * Serializes one outgoing ping into a fixed 273-byte little-endian packet that ends in a CRC-32
 * checksum. The discoverer fills the public fields, calls getByteBuffer for each send, and keeps
 * the object in its outstanding list, so a matching pong can be found by packetId and its
 * timestamp turned into a latency.
 */
package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DantePingPacket
{
    private final String TAG = "DantePingPacket";
    public DanteProtocol.DantePacketType packetType = DanteProtocol.DantePacketType.DANTE_PACKET_PING;
    public String deviceGuid;
    public String deviceName;
    public short packetId;
    public Protocol.ACHeloDeviceType deviceType;
    public boolean connectToMe;
    public long timestamp;

    public int getSize()
    {
        return size;
    }

    private int size = 1 + 128 + 128 + 1 + 2 + 8 + 1 + 4;   // 273

    public ByteBuffer getByteBuffer() throws UnsupportedEncodingException
    {
        ByteBuffer packet = ByteBuffer.allocate(size);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte)packetType.getValue());
        // The name and the GUID each fill a zero-padded 128-byte slot, so each must be non-null
        // and encode to at most GUID_SIZE bytes in UTF-8 for the padding sizes below to be zero or
        // more.
        packet.put(deviceName.getBytes("UTF-8"));

        int sizeOfPadding = DanteProtocol.GUID_SIZE - deviceName.getBytes("UTF-8").length;

        byte[] deviceNamePadding = new byte[sizeOfPadding];
        packet.put(deviceNamePadding);

        packet.put(deviceGuid.getBytes("UTF-8"));

        byte[] deviceGuidPadding = new byte[DanteProtocol.GUID_SIZE - deviceGuid.getBytes("UTF-8").length];
        packet.put(deviceGuidPadding);

        packet.put((byte)deviceType.getValue());
        packet.putShort(packetId);
        packet.putLong(timestamp);

        byte connectToMeVal = connectToMe ? (byte)1 : (byte)0;
        packet.put(connectToMeVal);

        // The checksum covers the first 269 bytes, which is everything written so far, and fills
        // the last 4 bytes.
        long calculatedCrc = Crc32Checker.crc32(0, packet.array(), size - 4);

        packet.putInt((int)(calculatedCrc & 0xFFFFFFFFL));

        return packet;
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if(other != null)
        {
            if(other instanceof DantePingPacket)
            {
                DantePingPacket otherPacket = (DantePingPacket) other;
                // Identity is the packetId alone, so ArrayList.remove in the discoverer drops the
                // first ping with that id.
                if(this.packetId == otherPacket.packetId)
                {
                    result = true;
                }
            }
        }

        return result;
    }
}
