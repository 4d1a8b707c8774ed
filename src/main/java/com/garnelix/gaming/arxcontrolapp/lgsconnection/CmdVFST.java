/*
 * Parses a VFST packet describing buckets of files, then checks FRSP replies against the files it
 * listed. parse builds bucketInfoMap, keyed by bucket name, where each bucket maps file names to
 * FileInfo, and collects every distinct file hash in mFileShaMap. prepareFLRQ returns a copy of
 * each distinct hash. Both prepareFLRQ and onReceived need a prior parse.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

import android.util.Log;

import com.garnelix.gaming.arxcontrolapp.Utils;

import java.util.HashMap;
import java.util.Map;

public class CmdVFST implements FrspHandler {
    public static final String LGS_CMD_VFST = "VFST";
    private static final String TAG = CmdVFST.class.getSimpleName();
    public Map<String, BucketInfo> bucketInfoMap;
    /**
     * Keys are hashes turned into Strings, so a hash listed in several buckets is stored and
     * requested once.
     */
    private Map<String, byte[]> mFileShaMap;

    public boolean parse(byte[] packetPayload) {
        boolean result = false;
        if (packetPayload == null)
            return result;

        mFileShaMap = new HashMap<String, byte[]>();

        try {
            String sig = new String(packetPayload, 0, 4);
            if (!sig.equals(LGS_CMD_VFST))
                return false;

            int indexOffset[] = new int[]{8};
            int bucketAmount = Utils.parsePayloadINT(packetPayload, indexOffset);
            // Checked for the bucket count and for each bucket's file count; either failing
            // returns false and leaves bucketInfoMap holding only the buckets already added.
            if (!isValidCount(bucketAmount, packetPayload, indexOffset[0]))
                return false;
            bucketInfoMap = new HashMap<String, BucketInfo>(bucketAmount);
            for (int bi_i = 0; bi_i < bucketAmount; bi_i++) {
                String bucketName = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                int fileAmount = Utils.parsePayloadINT(packetPayload, indexOffset);
                if (!isValidCount(fileAmount, packetPayload, indexOffset[0]))
                    return false;
                BucketInfo bi = new BucketInfo(fileAmount);
                bi.bucketName = bucketName;
                for (int fi_i = 0; fi_i < fileAmount; fi_i++) {
                    // FileInfo is an inner class of BucketInfo, so it is created through this
                    // helper on the bucket that owns it.
                    BucketInfo.FileInfo fi = bi.newFileInfo();
                    fi.fileName = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                    fi.fileHash = Utils.parsePayloadSHA(packetPayload, indexOffset);
                    fi.fileSize = Utils.parsePayloadINT(packetPayload, indexOffset);
                    fi.mimeType = Utils.parsePayloadUTF8(packetPayload, indexOffset);
                    // A repeated file name within a bucket replaces the earlier entry; a repeated
                    // bucket name replaces the whole bucket at the put below.
                    bi.fileInfoMap.put(fi.fileName, fi);
                    mFileShaMap.put(new String(fi.fileHash), fi.fileHash);
                }
                bucketInfoMap.put(bucketName, bi);
            }
            result = true;
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "CmdVFST: AIOOBE", e);
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "CmdVFST: IOOBE");
            e.printStackTrace();
        }

        return result;
    }

    private static boolean isValidCount(int count, byte[] payload, int offset) {
        return count >= 0 && count <= payload.length - offset;
    }

    public byte[][] prepareFLRQ() {
        byte[][] ret = new byte[mFileShaMap.size()][];
        byte[] dat;
        int index = 0;
        // Row order follows HashMap iteration and is unspecified; each row is a copy, not the
        // stored array.
        for (String key : mFileShaMap.keySet()) {
            dat = mFileShaMap.get(key);
            ret[index] = new byte[dat.length];
            System.arraycopy(dat, 0, ret[index], 0, dat.length);
            index++;
        }
        return ret;
    }

    @Override
    public boolean onReceived(CmdFRSP cmdFrsp) {
        boolean matched;
        matched = true;

        // Only checks that every received hash was listed; it removes nothing and does not require
        // all listed files to arrive, and an FRSP with no entries matches.
        for (CmdFRSP.FileInfo fi : cmdFrsp.fileInfoList) {
            if (!mFileShaMap.containsKey(new String(fi.fileHash))) {
                matched = false;
                break;
            }
        }
        if (matched) {
            Log.d(TAG, "Received VFST files (num=" + cmdFrsp.fileInfoList.length + ").");
        }
        return matched;
    }

    public class BucketInfo {
        public String bucketName;
        public Map<String, FileInfo> fileInfoMap;

        BucketInfo(int size) {
            fileInfoMap = new HashMap<String, FileInfo>(size);
        }

        FileInfo newFileInfo() {
            return new FileInfo();
        }

        public class FileInfo {
            public String fileName;
            public byte[] fileHash;
            public int fileSize;
            public String mimeType;
        }
    }
}
