/*
 * Parses an APIX packet into an applet id and a file name, returning false on a null payload, a
 * wrong signature or a read past the end of the payload.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

public class CmdAPIX {
    public static final String LGS_CMD_APIX = "APIX";
    private static final String TAG = CmdAPIX.class.getSimpleName();
    public String appletId;
    public String filename;

    public boolean parse(byte[] packetPayload) {

        boolean result = false;
        if (packetPayload == null)
            return result;

        try {
            // A payload shorter than four bytes makes this String constructor throw an
            // IndexOutOfBoundsException, caught below, so that case also ends as false.
            String sig = new String(packetPayload, 0, 4);
            if (!sig.equals(LGS_CMD_APIX))
                return false;

            int indexOffset[] = new int[]{8};
            appletId = Utils.parsePayloadUTF8(packetPayload, indexOffset);
            filename = Utils.parsePayloadUTF8(packetPayload, indexOffset);
            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdAPIX: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdAPIX: IOOBE");
            e.printStackTrace();
        }
        return result;
    }
}
