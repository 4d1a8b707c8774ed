/*
 * Parses a GMRR packet into a game id and an int error code.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

public class CmdGMRR {
    public static final String LGS_CMD_GMRR = "GMRR";
    public static final int GPA_FLAGS_GAME_NOT_FOUND = 0x194;
    public static final int GPA_FLAGS_LAUNCH_FAILED = 0x1F7;
    private static final String TAG = CmdGMRR.class.getSimpleName();
    public String gameID;
    public int errorCode;

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        // Checked up front because the signature read below sits outside the try and would
        // otherwise throw on a short payload.
        if (packetPayload == null || packetPayload.length < 4)
            return result;

        // break on a wrong signature skips the parsing and returns false.
        do {
            String sig = new String(packetPayload, 0, 4);
            if (!sig.equals(LGS_CMD_GMRR))
                break;

            try {
                // Game id, then error code, starting at byte 8; if the error code can't be read,
                // gameID keeps the value already parsed while parse returns false.
                int indexOffset[] = new int[]{8};
                gameID = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                errorCode = Utils.parsePayloadINT(packetPayload, indexOffset);
                result = true;
            }
            catch (ArrayIndexOutOfBoundsException e){
                Log.e(TAG, "CmdGMRR: AIOOBE", e);
                e.printStackTrace();
            }
            catch (IndexOutOfBoundsException e)
            {
                Log.e(TAG, "CmdGMRR: IOOBE");
                e.printStackTrace();
            }
        } while (false);

        return result;
    }
}
