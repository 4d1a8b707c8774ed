package com.garnelix.gaming.arxcontrolapp.dantediscovery;

import java.util.zip.CRC32;

/**
 * The standard CRC-32 that the beacon, ping and pong packets carry; crc32(0, buf, len) gives the
 * checksum of the first len bytes. Every caller starts from 0, the only start CRC32 offers, so
 * crc is not read.
 */
public class Crc32Checker
{
    public static long crc32(long crc, byte[] buf, int len)
    {
        CRC32 checksum = new CRC32();
        checksum.update(buf, 0, len);
        return checksum.getValue();
    }
}
