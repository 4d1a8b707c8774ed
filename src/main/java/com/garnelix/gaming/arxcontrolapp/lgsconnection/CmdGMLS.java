/*
 * Parses a GMLS packet into GameInfo entries and tracks their icons: parse records each icon hash
 * key, prepareFLRQ returns a copy of every game's hash, and onReceived strikes off the hashes
 * carried by each FRSP until none remain, then calls notifyGameListUpdate on the client. Calling
 * prepareFLRQ or onReceived before any parse fails on the null array or set.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.LgsConnection;
import com.garnelix.gaming.arxcontrolapp.Utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CmdGMLS implements FrspHandler {
    public static final String LGS_CMD_GMLS = "GMLS";
    private static final String TAG = CmdGMLS.class.getSimpleName();
    private final LgsConnection.LgsClient mLgsClient;
    public GameInfo[] gameInfoList;
    private Set<String> mIconImageShaSet;

    public CmdGMLS(LgsConnection.LgsClient lgsClient) {
        mLgsClient = lgsClient;
    }

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        if (packetPayload == null)
            return result;

        // Reset before the signature check, so a failed parse still discards the previous packet's
        // outstanding hashes.
        mIconImageShaSet = new HashSet<String>();
        try {
            String sig = new String(packetPayload, 0, 4);

            if (!sig.equals(LGS_CMD_GMLS))
                return false;

            // The count is fixed at byte 8 and entries start at 12; isValidCount rejects negatives
            // and counts above the number of remaining bytes.
            int gameListAmount = Utils.getInt(packetPayload, 8);
            if (!isValidCount(gameListAmount, packetPayload, 12))
                return false;
            gameInfoList = new GameInfo[gameListAmount];

            int indexOffset[] = new int[]{12};

            // Field order per game: id, flags, last-played date, display name, icon hash. A read
            // error midway leaves later slots of gameInfoList null and returns false.
            for (int index = 0; index < gameListAmount; index++) {
                GameInfo gi = new GameInfo();
                gi.gameID = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                gi.flags = Utils.parsePayloadINT(packetPayload, indexOffset);
                gi.lastPlayed = Utils.parsePayloadDate(packetPayload, indexOffset);
                gi.displayName = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                gi.iconImageHash = Utils.parsePayloadSHA(packetPayload, indexOffset);
                mIconImageShaSet.add(new String(gi.iconImageHash));
                gameInfoList[index] = gi;
            }
            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdGMLS: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdGMLS: IOOBE");
            e.printStackTrace();
        }
        return result;
    }

    private static boolean isValidCount(int count, byte[] payload, int offset) {
        return count >= 0 && count <= payload.length - offset;
    }

    public byte[][] prepareFLRQ() {
        // Each row is a fresh copy, so callers may change it without touching gameInfoList; two
        // games sharing an icon yield two equal rows.
        byte[][] ret = new byte[gameInfoList.length][];
        int index = 0;
        for (GameInfo gi : gameInfoList) {
            ret[index] = new byte[gi.iconImageHash.length];
            System.arraycopy(gi.iconImageHash, 0, ret[index], 0, gi.iconImageHash.length);
            index++;
        }
        return ret;
    }

    @Override
    public boolean onReceived(CmdFRSP cmdFrsp) {
        boolean matched = false;

        // Hashes not in the set are ignored; since the set only shrinks, every FRSP after it
        // empties calls notifyGameListUpdate again.
        for (CmdFRSP.FileInfo fi : cmdFrsp.fileInfoList) {
            String shaKey = new String(fi.fileHash);
            if (mIconImageShaSet.contains(shaKey)) {
                mIconImageShaSet.remove(shaKey);
            }
        }
        if (mIconImageShaSet.size() == 0) {
            matched = true;
            mLgsClient.notifyGameListUpdate();
        }
        return matched;
    }


    public class GameInfo {
        public String gameID;
        public int flags;
        public Date lastPlayed;
        public String displayName;
        public byte[] iconImageHash;
    }
}
