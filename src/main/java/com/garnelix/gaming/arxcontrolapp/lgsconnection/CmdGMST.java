/*
 * Parses a GMST packet into the list of game ids it carries, one string per entry, returning false
 * on a bad count or any read error.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

public class CmdGMST {
    public static final String LGS_CMD_GMST = "GMST";
    private static final String TAG = CmdGMST.class.getSimpleName();
    public String[] gameIDs;

    public boolean parse(byte[] packetPayload) {

        boolean result = false;

        if (packetPayload == null)
            return result;

        try {
            String sig = new String(packetPayload, 0, 4);

            if (!sig.equals(LGS_CMD_GMST))
                return false;
            // The count is at fixed byte 8 and the strings start at byte 12. isValidCount allows
            // at most one entry per remaining byte, so a 20-byte payload allows 8.
            int gameRunningCount = Utils.getInt(packetPayload, 8);
            if (!isValidCount(gameRunningCount, packetPayload, 12))
                return false;
            gameIDs = new String[gameRunningCount];
            int indexOffset[] = new int[]{12};
            // If a read fails partway, gameIDs stays allocated with null in the unread slots and
            // parse returns false.
            for (int i = 0; i < gameRunningCount; i++) {
                gameIDs[i] = Utils.parsePayloadUTF8(packetPayload, indexOffset);
            }
            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdGMST: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdGMST: IOOBE");
            e.printStackTrace();
        }

        return result;
    }

    private static boolean isValidCount(int count, byte[] payload, int offset) {
        return count >= 0 && count <= payload.length - offset;
    }
}
