/*
 * Parses an APLS packet into AppletData entries and tracks which applet icons are still
 * outstanding. parse fills appletList and a set of icon hash keys, prepareFLRQ returns the icon
 * hashes, and onReceived strikes off the hashes each FRSP carries, telling the client the applet
 * list changed once none remain. parse must run first, since appletList and the set are null until
 * then.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.LgsConnection;
import com.garnelix.gaming.arxcontrolapp.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CmdAPLS implements FrspHandler {
    public static final String LGS_CMD_APLS = "APLS";
    private static final String TAG = CmdAPLS.class.getSimpleName();
    public AppletData[] appletList;
    private final LgsConnection.LgsClient mLgsClient;
    /**
     * Icon hashes turned into Strings, so equal hashes collapse to one entry; shrinks as FRSP
     * packets arrive.
     */
    private Set<String> mIconImageShaSet;

    public CmdAPLS(LgsConnection.LgsClient lgsClient) {
        mLgsClient = lgsClient;
    }

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        if (packetPayload == null)
            return result;

        // Replaced on every call, even one that then fails the signature check, discarding any
        // earlier outstanding hashes.
        mIconImageShaSet = new HashSet<String>();

        try {
            String sig = new String(packetPayload, 0, 4);

            if (!sig.equals(LGS_CMD_APLS))
                return false;
            int indexOffset[] = new int[]{8};
            int appletAmount = Utils.parsePayloadINT(packetPayload, indexOffset);
            // Guards the array allocation: the count may not exceed the bytes left. With 40 bytes
            // and the cursor at 12, at most 28 applets pass.
            if (!isValidCount(appletAmount, packetPayload, indexOffset[0]))
                return false;
            appletList = new AppletData[appletAmount];
            for (int index = 0; index < appletAmount; index++) {
                AppletData ad = new AppletData();

                ad.id = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                ad.flags = Utils.parsePayloadINT(packetPayload, indexOffset);
                ad.name = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                ad.icon = Utils.parsePayloadSHA(packetPayload, indexOffset);
                ad.indexFile = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                ad.indexMiniFile = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                // Not read from the packet; every parsed applet starts with an empty update stamp
                // and in full state.
                ad.lastPropertyUpdate = "";
                ad.isCurrentlyInFullState = true;

                mIconImageShaSet.add(new String(ad.icon));

                appletList[index] = ad;

                // A missing index file is only logged; the applet stays in the list.
                if (ad.indexFile == null) {
                    Log.e(TAG, "missing index file!!!");
                }
            }

            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdAPLS: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdAPLS: IOOBE");
            e.printStackTrace();
        }

        return result;
    }

    private static boolean isValidCount(int count, byte[] payload, int offset) {
        return count >= 0 && count <= payload.length - offset;
    }

    public byte[][] prepareFLRQ() {
        List<byte[]> fileShaList = new ArrayList<byte[]>();
        // One row per applet, duplicates included, and each row is the applet's own icon array,
        // not a copy.
        for(AppletData ad : appletList){
            fileShaList.add(ad.icon);
        }
        byte[][] ret = new byte[fileShaList.size()][];
        fileShaList.toArray(ret);
        return ret;
    }

    @Override
    public boolean onReceived(CmdFRSP cmdFrsp) {
        boolean matched = false;

        for (CmdFRSP.FileInfo fi : cmdFrsp.fileInfoList) {
            String shaKey = new String(fi.fileHash);
            if (mIconImageShaSet.contains(shaKey)) {
                mIconImageShaSet.remove(shaKey);
            }
        }
        // The set is also empty when the packet listed no applets, so any FRSP then triggers the
        // notification, and every later FRSP notifies again.
        if (mIconImageShaSet.size() == 0) {
            matched = true;
            mLgsClient.notifyAppletListUpdate();
        }
        return matched;
    }


}
