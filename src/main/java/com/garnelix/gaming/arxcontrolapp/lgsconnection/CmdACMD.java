/*
 * Parses an ACMD packet into an applet id and a command string; parse returns true only when the
 * signature matches and both strings were read, and read errors are logged and reported as false.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

public class CmdACMD {
    public static final String LGS_CMD_ACMD = "ACMD";
    private static final String TAG = CmdACMD.class.getSimpleName();
    public String appletId;
    public String command;

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        if (packetPayload == null)
            return result;

        try {
            // The do/while(false) lets break jump to the final return with result still false.
            do {
                String sig = new String(packetPayload, 0, 4);
                if (!sig.equals(LGS_CMD_ACMD))
                    break;

                // Fields start at byte 8, after the four signature bytes and four bytes not read
                // here; the array is the shared read position that each Utils call uses.
                int indexOffset[] = new int[]{8};
                appletId = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                command = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                result = true;
            } while (false);
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdACMD: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdACMD: IOOBE");
            e.printStackTrace();
        }

        return result;
    }
}
