/*
 * Tracks one file hash: prepareFLRQ wraps a copy of it as a one-entry list, and onReceived wakes
 * one thread waiting on the shared lock when a response lists only that hash, returning true.
 */
package com.garnelix.gaming.arxcontrolapp.lgsconnection;

public class ResourceReceiver implements FrspHandler {
    private final Object mLock;
    private final byte[] mFileSha;
    private final String mFileShaString;

    public ResourceReceiver(Object notifier, byte[] fileSha) {
        mLock = notifier;
        mFileSha = fileSha;
        mFileShaString = new String(fileSha);
    }

    public byte[][] prepareFLRQ() {
        byte[][] ret = new byte[1][];
        byte[] hash = new byte[mFileSha.length];
        System.arraycopy(mFileSha, 0, hash, 0, mFileSha.length);
        ret[0] = hash;
        return ret;
    }

    @Override
    public boolean onReceived(CmdFRSP cmd) {
        if((cmd.fileInfoList.length == 1) && (mFileShaString.equals(new String(cmd.fileInfoList[0].fileHash)))) {
            // notify needs the monitor held; without this block it throws
            // IllegalMonitorStateException.
            synchronized (mLock) {
                mLock.notify();
            }
            return true;
        }
        return false;
    }
}
