package com.garnelix.gaming.arxcontrolapp.dantediscovery;

/**
 * The standard CRC-32 (reflected polynomial 0xEDB88320) that the beacon, ping and pong packets
 * carry; crc32(0, buf, len) gives the checksum of the first len bytes, and a previous result may
 * be passed in to continue over more data.
 */
public class Crc32Checker
{
    private static final long[] TABLE = new long[256];

    static
    {
        for (int n = 0; n < 256; n++)
        {
            long c = n;
            for (int k = 0; k < 8; k++)
            {
                c = ((c & 1) != 0) ? (0xEDB88320L ^ (c >>> 1)) : (c >>> 1);
            }
            TABLE[n] = c;
        }
    }

    public static long crc32(long crc, byte[] buf, int len)
    {
        long c = crc ^ 0xFFFFFFFFL;
        for (int i = 0; i < len; i++)
        {
            c = TABLE[(int) ((c ^ buf[i]) & 0xFF)] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFFL;
    }
}
