/*
 * Decodes a received pong into its public fields; the discoverer matches it to a server by
 * computerGUID and to an outstanding ping by packetId.
 */
package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import com.garnelix.gaming.arxcontrolapp.Utils;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

public class DantePongPacket
{
    public int protocolVersion;
    public String computerGUID;
    public int packetId;
    public Protocol.ACInitAccessType accessType;
    public int crc32;
    public DanteProtocol.DantePacketType packetType;
    private byte[] data;

    public DantePongPacket(byte[] dataIn)
    {
        data = dataIn;
    }

    /**
     * Parses the fields of a Pong packet from the raw data
     * @return true if the data holds a Pong packet that could be parsed
     */
    public boolean parse()
    {
        boolean result = false;

        if(data != null)
        {
            try
            {
                // A type or access-type byte outside its enum's range throws
                // ArrayIndexOutOfBoundsException, which is caught so that parse returns false.
                packetType = DanteProtocol.DantePacketType.values()[data[0]];
                if(packetType == DanteProtocol.DantePacketType.DANTE_PACKET_PONG)
                {
                    // After the type byte come a 128-byte GUID, a 2-byte packet id, an access-type
                    // byte, a protocol-version byte and a 4-byte CRC. The one-element array lets
                    // the Utils helpers advance the shared read position.
                    int[] offset = new int[1];
                    offset[0] = 1;
                    computerGUID = Utils.parsePayloadUTF8FixedLength(data, offset, DanteProtocol.GUID_SIZE);
                    packetId = Utils.parsePayloadShortBE(data, offset);
                    accessType = Protocol.ACInitAccessType.values()[(data[offset[0]])];
                    offset[0]++;
                    protocolVersion = data[offset[0]];
                    offset[0]++;
                    crc32 = Utils.parsePayloadIntBE(data, offset);

                    result = true;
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
