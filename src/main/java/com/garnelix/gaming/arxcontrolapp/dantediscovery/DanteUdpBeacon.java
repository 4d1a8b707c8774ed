/*
 * Decodes a received beacon. It trims the buffer to the 263-byte layout, reads the name, counter
 * and GUID, and accepts the beacon only when its trailing CRC-32 matches one computed over the
 * bytes before it.
 */
package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import com.garnelix.gaming.arxcontrolapp.Utils;

import java.util.Arrays;

public class DanteUdpBeacon
{
    public String computerName;

    public int beaconCounter;

    public String computerGuid;

    public long crc32;

    public DanteProtocol.DantePacketType packetType;

    private byte[] data;

    /**
     * Type byte, 128-byte name, 2-byte counter, 128-byte GUID, 4-byte CRC.
     */
    private int mySize = 1 + 128 + 2 + 128 + 4;

    public DanteUdpBeacon(byte[] dataIn)
    {
        // copyOfRange zero-fills past the end of a shorter input, so data is always exactly 263
        // bytes and the checksum span below is always 259 bytes.
        data = dataIn;

        // Remove excess padding from our array
        data = Arrays.copyOfRange(data, 0, mySize);
    }

    public boolean parse()
    {
        boolean result = false;
        if(data != null)
        {
            try
            {
                packetType = DanteProtocol.DantePacketType.values()[(data[0])];
                if(packetType == DanteProtocol.DantePacketType.DANTE_PACKET_BEACON)
                {
                    int[] offset = new int[1];
                    offset[0] = 1;
                    computerName = Utils.parsePayloadUTF8FixedLength(data, offset, DanteProtocol.GUID_SIZE);
                    beaconCounter = Utils.parsePayloadShortBE(data, offset);
                    computerGuid = Utils.parsePayloadUTF8FixedLength(data, offset, DanteProtocol.GUID_SIZE); // GUID is a 128 byte fixed length string

                    // The helpers have advanced the offset to 259 by this point, which is where
                    // the 4-byte CRC starts.
                    crc32 = Utils.parseCrc32BE(data, offset);

                    // Verify crc32
                    long expectedCrc = Crc32Checker.crc32(0, Arrays.copyOfRange(data, 0, data.length - 4), data.length - 4);
                    // Only a matching checksum makes parse return true; on a mismatch the fields
                    // stay set, but handleBeacon rejects the beacon.
                    if(expectedCrc == crc32)
                    {
                        result = true;
                    }
                 }
            }
            catch(ArrayIndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
            catch(IndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
