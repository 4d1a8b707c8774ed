/*
 * Parses an FRSP packet into FileInfo entries, each a hash plus a block of bytes, which CmdAPLS,
 * CmdGMLS and CmdVFST match against the hashes they listed.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

public class CmdFRSP {

    public static final String LGS_CMD_FRSP = "FRSP";
    private static final String TAG = CmdFRSP.class.getSimpleName();
    public FileInfo[] fileInfoList;

    public boolean parse(byte[] packetPayload) {
        boolean result = false;

        if (packetPayload == null)
            return result;

        try {
            String sig = new String(packetPayload, 0, 4);
            if (!sig.equals(LGS_CMD_FRSP))
                return result;
            // The count sits at fixed byte 8 and entries begin at 12, so it is read with getInt
            // rather than through the cursor.
            int fileListAmount = Utils.getInt(packetPayload, 8);
            // Caps the count at the bytes after the header: a 100-byte payload allows at most 88
            // entries, and a negative count fails.
            if (!isValidCount(fileListAmount, packetPayload, 12))
                return result;
            fileInfoList = new FileInfo[fileListAmount];

            int indexOffset[] = new int[]{12};

            for (int index = 0; index < fileListAmount; index++) {
                FileInfo fi = new FileInfo();
                fi.fileHash = Utils.parsePayloadSHA(packetPayload, indexOffset);
                fi.fileData = Utils.parsePayloadBlockBytes(packetPayload, indexOffset);
                fileInfoList[index] = fi;
            }
            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdFRSP: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdFRSP: IOOBE");
            e.printStackTrace();
        }
        return result;
    }

    private static boolean isValidCount(int count, byte[] payload, int offset) {
        return count >= 0 && count <= payload.length - offset;
    }

    /**
     * Inner, non-static class, so each FileInfo holds a reference to the CmdFRSP that created it.
     */
    public class FileInfo {
        public byte[] fileHash;
        public byte[] fileData;
    }
}
