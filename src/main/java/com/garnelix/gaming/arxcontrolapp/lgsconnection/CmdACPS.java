package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses an ACPS packet: an applet id followed by a count and that many name/value string pairs,
 * collected in propertySet.
 */
public class CmdACPS {
    public static final String LGS_CMD_ACPS = "ACPS";
    private static final String TAG = CmdACPS.class.getSimpleName();
    public String appletId;
    public Map<String, String> propertySet;

    public CmdACPS() {
        // Created once per object and never cleared, so parsing twice with the same instance
        // merges both packets' properties.
        propertySet = new HashMap<String, String>();
    }

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        if (packetPayload == null)
            return result;

        try {
            String sig = new String(packetPayload, 0, 4);
            if (!sig.equals(LGS_CMD_ACPS))
                return false;

            int indexOffset[] = new int[]{8};
            appletId = Utils.parsePayloadUTF8(packetPayload, indexOffset);

            // get number of properties
            int propAmount = Utils.parsePayloadINT(packetPayload, indexOffset);

            // A zero or negative count adds nothing. A repeated name keeps the last value. If a
            // read fails midway, the pairs read so far stay in the map while parse returns false.
            for (int i = 0; i < propAmount; i++) {
                String pname = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                String pvalue = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                propertySet.put(pname, pvalue);
            }

            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdACPS: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdACPS: IOOBE");
            e.printStackTrace();
        }

        return result;
    }
}
