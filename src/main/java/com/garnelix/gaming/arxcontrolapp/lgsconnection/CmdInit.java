/*
 * Parses an INIT packet into a computer name string and a protocol number, returning true once
 * both are read.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

public class CmdInit {
    public static final String LGS_CMD_INIT = "INIT";
    private static final String TAG = CmdInit.class.getSimpleName();
    public String computerName;
    public int protocolNum;

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        if (packetPayload == null)
            return result;

        try {
            do {
                String sig = new String(packetPayload, 0, 4);
                if (!sig.equals(LGS_CMD_INIT))
                    break;

                // The name starts at byte 8; reading it moves the cursor to where the protocol
                // number begins.
                int indexOffset[] = new int[]{8};

                computerName = Utils.parsePayloadUTF8(packetPayload, indexOffset);

                // getInt takes the offset by value and cannot move the cursor, which is enough
                // here because the number is the last field.
                protocolNum = Utils.getInt(packetPayload, indexOffset[0]);
                result = true;
            } while (false);
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdInit: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdInit: IOOBE");
            e.printStackTrace();
        }

        return result;
    }
}
