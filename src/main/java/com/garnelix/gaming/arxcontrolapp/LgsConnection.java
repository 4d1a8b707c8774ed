/*
 * Runs a TCP server on DanteProtocol.DANTE_CONNECTION_PORT that adopts one incoming peer socket,
 * splits its byte stream into length-prefixed packets and hands each one to LgsClient, which
 * dispatches on the four-character code. LgsClient keeps the latest INIT, game list, applet list
 * and VFST listing, plus a file cache keyed by hash. List commands request their missing files
 * with FLRQ, and FRSP replies fill that cache and are passed to registered FrspHandlers. Outgoing
 * commands are framed by the send methods and queued to NetClient's sending thread, which writes
 * them to the adopted socket. Observers learn about every state change through notifyListeners;
 * startClients must run first, because every sender does nothing while netClient is null.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.ListenCallback;
import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteProtocol;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.AppletData;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdACMD;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdACPS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdAPIX;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdAPLS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdFRSP;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdGMLS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdGMRR;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdGMST;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdInit;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdVFST;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.FrspHandler;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.GameData;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.ResourceReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Observers receive an Object argument: usually one of the status strings below, sometimes with
 * "|"-separated identifiers appended, and a two-element String[] when a game launch fails.
 */
public class LgsConnection extends Observable {
    /**
     * VFST and applet-index notifications append "|" and identifiers to their constant, so
     * observers must match those two by prefix rather than by equality.
     */
    public static final String LGS_STATUS_FAILED_TO_START_GAME = "Failed to start game";
    public static final String LGS_STATUS_CONNECTED = "Connected";
    public static final String LGS_STATUS_DISCONNECTED = "Disconnected";
    public static final String LGS_STATUS_INIT_RECEIVED = "INIT_Received";
    public static final String LGS_STATUS_ACPS_UPDATE = "ACPS_Update";
    public static final String LGS_STATUS_ACMD_UPDATED = "NewConsoleCommand";
    public static final String LGS_ACAT_RECEIVED = "ACAT_Received";
    public static final String LGS_STATUS_GAMELIST = "GameList";
    public static final String LGS_STATUS_APPLET_LIST = "AppletList";
    public static final String LGS_STATUS_VFST_UPDATE = "VfstUpdate";
    public static final String APPLET_STATUS_INDEX_UPDATE = "AppletIndexUpdate";

    /**
     * Per-session protocol state. Every read and write of its maps, lists and command fields
     * synchronizes on the LgsClient instance. startClients replaces the whole object, so each new
     * session starts with empty caches.
     */
    public class LgsClient {
        /**
         * File bytes keyed by the hash bytes turned into a String with the platform default
         * charset; every lookup builds its key with the same new String(hash) conversion, which is
         * what lets stored and looked-up keys match.
         */
        private Map<String, byte[]> fileList = new HashMap<String, byte[]>();
        /**
         * IDs of games reported as running; GMST replaces the whole list, while a successful GMRR
         * appends one entry.
         */
        private List<String> runningGameList = new ArrayList<String>();
        /**
         * Objects waiting for FRSP replies; each is removed once it reports that it consumed a
         * reply.
         */
        private List<FrspHandler> frspHandlers = new ArrayList<FrspHandler>();

        CmdInit init;
        CmdVFST vfst;
        CmdAPLS apls;
        CmdGMLS gmls;
        /**
         * ACPS updates are queued, not replaced, so they accumulate until a consumer drains them;
         * the concurrent queue lets consumers poll without taking the LgsClient lock.
         */
        ConcurrentLinkedQueue<CmdACPS> acpsList = new ConcurrentLinkedQueue<CmdACPS>();
        CmdACMD acmd;

        /**
         * Called from the socket data callback with one complete framed packet. A packet whose
         * size field disagrees with its length makes every isCommand check return -2, so no branch
         * handles it. The whole dispatch holds the lock, so the getters never see half-updated
         * state.
         */
        void parseCommand(byte[] data) {
            synchronized (this) {
                if (isCommand("INIT", data) >= 0) {
                    CmdInit cmd = new CmdInit();
                    if (cmd.parse(data)) {
                        init = cmd;
                        notifyListeners(LGS_STATUS_INIT_RECEIVED);
                    }
                } else if (isCommand("GMLS", data) >= 0) {
                    CmdGMLS cmd = new CmdGMLS(this);
                    if (cmd.parse(data)) {
                        gmls = cmd;
                        // Registered as a handler before the FLRQ is queued, so the matching FRSP
                        // finds it; icon bytes are read later from fileList by hash.
                        frspHandlers.add(gmls);
                        byte[][] flrq = gmls.prepareFLRQ();
                        sendFLRQ(flrq);
                    }
                } else if (isCommand("APLS", data) >= 0) {
                    CmdAPLS cmd = new CmdAPLS(this);
                    if (cmd.parse(data)) {
                        apls = cmd;
                        frspHandlers.add(apls);
                        byte[][] flrq = apls.prepareFLRQ();
                        sendFLRQ(flrq);
                    }
                } else if (isCommand("GMRR", data) >= 0) {
                    CmdGMRR cmd = new CmdGMRR();
                    if (cmd.parse(data)) {
                        updateGameStatus(cmd);
                    }
                } else if (isCommand("GMST", data) >= 0) {
                    CmdGMST cmd = new CmdGMST();
                    if (cmd.parse(data)) {
                        updateGameStatus(cmd);
                    }
                } else if (isCommand("VFST", data) >= 0) {
                    CmdVFST cmd = new CmdVFST();
                    if (cmd.parse(data)) {
                        // Only compared when a previous listing exists, so the first VFST of a
                        // session sends no update notification.
                        if (vfst != null) {
                            // detect if anything is different
                            checkVFSTforUpdates(vfst, cmd);
                        }
                        vfst = cmd;
                        frspHandlers.add(vfst);
                        // Every accepted VFST registers itself as another FRSP handler and sends
                        // its own file request.
                        sendFLRQ(vfst.prepareFLRQ());
                    }
                } else if (isCommand("FRSP", data) >= 0) {
                    CmdFRSP frsp = new CmdFRSP();
                    if (frsp.parse(data)) {
                        for (CmdFRSP.FileInfo fi : frsp.fileInfoList) {
                            // A hash that arrives again overwrites the earlier bytes under the
                            // same key.
                            String fileSha = new String(fi.fileHash);
                            fileList.put(fileSha, fi.fileData);
                        }

                        // Notify interested parties about the data
                        for (FrspHandler h : frspHandlers) {
                            // Only the first handler that accepts the reply is removed. The break
                            // is required because removing from an ArrayList inside a for-each
                            // would make the next iteration throw ConcurrentModificationException,
                            // so one FRSP satisfies at most one handler.
                            if (h.onReceived(frsp)) {
                                frspHandlers.remove(h);
                                break; // could be multiple handler happy to take the data
                            }
                        }
                    }
                } else if (isCommand("ACPS", data) >= 0) {
                    CmdACPS cmd = new CmdACPS();
                    if (cmd.parse(data)) {
                        acpsList.offer(cmd);
                        // Observers are told only that something arrived; the data itself waits in
                        // acpsList.
                        notifyListeners(LGS_STATUS_ACPS_UPDATE);
                    }
                } else if (isCommand("APIX", data) >= 0) {
                    CmdAPIX cmd = new CmdAPIX();
                    if (cmd.parse(data)) {
                        // The notification reads, for example,
                        // "AppletIndexUpdate|<appletId>|<filename>", so observers split it on '|'.
                        notifyListeners(APPLET_STATUS_INDEX_UPDATE + "|" + cmd.appletId + "|" + cmd.filename);
                    }
                } else if (isCommand("ACMD", data) >= 0) {
                    CmdACMD cmd = new CmdACMD();
                    if (cmd.parse(data)) {
                        acmd = cmd;
                        notifyListeners(LGS_STATUS_ACMD_UPDATED);
                    }
                } else if (isCommand("ACAT", data) >= 0) {
                    // ACAT carries no parsed payload; any packet whose code and size field check
                    // out triggers this notification.
                    notifyListeners(LGS_ACAT_RECEIVED);
                }
            }
        }

        /**
         * Walks the buckets of the old listing and reports only the first difference found, then
         * returns. A bucket missing from the new listing yields a notification with that key. For
         * a bucket present in both, a file in the new listing whose name is absent from the old
         * one, or whose hash bytes differ, yields a notification with the bucket name. For
         * example, old "ui" holding a.html with hash X and new "ui" holding a.html with hash Y
         * sends "VfstUpdate|ui". Buckets only in the new listing, and files only in the old one,
         * are not compared.
         */
        private boolean checkVFSTforUpdates(CmdVFST oldVfst, CmdVFST newVfst) {
            boolean notified = false;
            for (String oldBiKey : oldVfst.bucketInfoMap.keySet()) {
                if (newVfst.bucketInfoMap.containsKey(oldBiKey) == false) {
                    notifyListeners(LgsConnection.LGS_STATUS_VFST_UPDATE + "|" + oldBiKey);
                    return true;
                }

                CmdVFST.BucketInfo newBi = newVfst.bucketInfoMap.get(oldBiKey);
                CmdVFST.BucketInfo oldBi = oldVfst.bucketInfoMap.get(oldBiKey);
                for (CmdVFST.BucketInfo.FileInfo fi : newBi.fileInfoMap.values()) {
                    CmdVFST.BucketInfo.FileInfo oldFi = oldBi.fileInfoMap.get(fi.fileName);
                    if (oldFi == null || !Arrays.equals(oldFi.fileHash, fi.fileHash)) {
                        notifyListeners(LgsConnection.LGS_STATUS_VFST_UPDATE + "|" + newBi.bucketName);
                        return true;
                    }
                }
            }

            return notified;
        }

        /**
         * Records the property function on the matching applet. It is a no-op before any APLS or
         * when no ID matches. It changes the same AppletData objects that getAppletList hands out.
         */
        public void setPropertyFunctionOnApplet(String appletId, String propertyFunction) {
            synchronized (this) {
                if (apls != null) {
                    for (AppletData ad : apls.appletList) {
                        if (ad.id.equals(appletId)) {
                            ad.lastPropertyUpdate = propertyFunction;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Same lookup as above. It flips the applet's full-state flag in place, so existing
         * holders of the AppletData see the change.
         */
        public void setAppletStatus(String appletId, boolean setToFull) {
            synchronized (this) {
                if (apls != null) {
                    for (AppletData ad : apls.appletList) {
                        if (ad.id.equals(appletId)) {
                            ad.isCurrentlyInFullState = setToFull;
                            break;
                        }
                    }
                }
            }
        }

        public void notifyGameListUpdate() {
            notifyListeners(LGS_STATUS_GAMELIST);
        }

        public void notifyAppletListUpdate() {
            notifyListeners(LGS_STATUS_APPLET_LIST);
        }

        /**
         * A nonzero errorCode sends observers a String[] of the failure status and the game ID,
         * and leaves the running list untouched. On success the ID is added once; a duplicate
         * returns early without notifying anyone.
         */
        private void updateGameStatus(CmdGMRR gmrr) {
            if (gmrr.errorCode != 0) {
                notifyListeners(new String[] { LGS_STATUS_FAILED_TO_START_GAME, gmrr.gameID });
            } else {
                synchronized (this) {
                    // make sure this game is not running.
                    for (String id : runningGameList) {
                        if (id.equals(gmrr.gameID)) {
                            return;
                        }
                    }
                    runningGameList.add(gmrr.gameID);
                }
                notifyListeners(LGS_STATUS_GAMELIST);
            }
        }

        /**
         * GMST is treated as a full snapshot: the list is cleared and refilled, and observers are
         * notified even if nothing changed.
         */
        private void updateGameStatus(CmdGMST gmst) {

            synchronized (this) { // updating the running game list.
                runningGameList.clear();

                for (String id : gmst.gameIDs) {
                    runningGameList.add(id);
                }
            }

            notifyListeners(LGS_STATUS_GAMELIST);
        }

        /**
         * Builds fresh GameData objects on each call and returns null until a GMLS arrives.
         * iconImage stays null until the FRSP carrying that icon hash is cached. sdkEnabled tests
         * one bit: flags 0x0003 & 0x0002 gives true, while 0x0001 gives false.
         */
        public GameData[] getGameList() {
            synchronized (this) {
                if (gmls != null) {
                    GameData[] list = new GameData[gmls.gameInfoList.length]; // allocate list

                    int i = 0;
                    for (CmdGMLS.GameInfo gi : gmls.gameInfoList) {
                        GameData gd = new GameData();
                        gd.gameID = gi.gameID;
                        gd.title = gi.displayName;
                        gd.date = gi.lastPlayed;
                        String fileSha = new String(gi.iconImageHash);
                        gd.iconImage = fileList.get(fileSha);

                        for (String id : runningGameList) {
                            if (id.equals(gi.gameID)) {
                                gd.running = true;
                                break;
                            }
                        }

                        gd.sdkEnabled = ((gi.flags & LgsConnection.ACA_FLAGS_SDK_ENABLED) != 0);
                        list[i++] = gd;
                    }

                    return list;
                }

                return null;
            }
        }

        /**
         * Fills the same fields as getGameList for a single game. It returns null both when no
         * GMLS has arrived and when no game has that ID.
         */
        public GameData getGameData(String gameId) {
            synchronized (this) {
                if (gmls != null) {
                    GameData gd = null;
                    for (CmdGMLS.GameInfo gi : gmls.gameInfoList) {
                        if (gi.gameID.equals(gameId)) {
                            gd = new GameData();
                            gd.gameID = gi.gameID;
                            gd.title = gi.displayName;
                            gd.date = gi.lastPlayed;
                            String fileSha = new String(gi.iconImageHash);
                            gd.iconImage = fileList.get(fileSha);

                            for (String id : runningGameList) {
                                if (id.equals(gi.gameID)) {
                                    gd.running = true;
                                    break;
                                }
                            }

                            gd.sdkEnabled = ((gi.flags & LgsConnection.ACA_FLAGS_SDK_ENABLED) != 0);
                            break;
                        }
                    }

                    return gd; // or return null
                }
                return null;
            }
        }

        public AppletData[] getAppletList() {
            synchronized (this) {
                if (apls == null) {
                    return null;
                }

                // Returns the array held by the current APLS itself, so callers share the
                // AppletData objects that setAppletStatus and setPropertyFunctionOnApplet modify.
                return apls.appletList;
            }
        }

        public AppletData getAppletData(String appletId) {
            synchronized (this) {
                if (apls != null) {
                    for (AppletData data : apls.appletList) {
                        if (data.id.equals(appletId)) {
                            return data;
                        }
                    }
                }
                return null;
            }
        }

        /**
         * Resolves bucket, then file entry, then hash, then cached bytes. On a cache miss it
         * requests the file from the peer and blocks the caller for up to 10 seconds. It must not
         * run on the thread that delivers socket data, because the FRSP that fills the cache is
         * parsed on that thread.
         */
        public byte[] getDataFromVFST(String bucketName, String resourceName) {
            byte[] b;
            byte[] targetFileSha;
            synchronized (this) {

                if (vfst == null) {
                    Log.e(TAG, "getDataFromVFST: NULL VFST!!!");
                    return null;
                }

                CmdVFST.BucketInfo bi = vfst.bucketInfoMap.get(bucketName);
                if (bi == null) {
                    Log.e(TAG, "getDataFromVFST: NULL BUCKET!!!");
                    return null;
                }

                // strip the REST variable if there is one
                int indexOfQM = resourceName.indexOf('?');
                // For example, "main.js?v=3" becomes "main.js"; a '?' at index 0 is left in place
                // because the check requires a positive index.
                if (indexOfQM > 0) {
                    resourceName = resourceName.substring(0, indexOfQM);
                }
                
                CmdVFST.BucketInfo.FileInfo fi = bi.fileInfoMap.get(resourceName);
                if (fi == null) {
                    Log.e(TAG, "getDataFromVFST: NULL RESOURCE!!! " + resourceName);
                    return null;
                }

                // A cache hit returns without any network traffic.
                b = fileList.get(new String(fi.fileHash));
                if (b != null) {
                    return b;
                }

                targetFileSha = fi.fileHash;
            }

            // let's get this file from LGS
            Object waitLock = new Object();
            ResourceReceiver rr = new ResourceReceiver(waitLock, targetFileSha);
            byte flrqRequest[][] = rr.prepareFLRQ();

            synchronized (this) {
                // Added under the LgsClient lock, and that lock is released before waiting, so
                // parseCommand can take it and hand the FRSP to this receiver.
                frspHandlers.add(rr); // remember to get notify when the data come
            }

            // Holding waitLock while sending means any notify on it, which needs the same monitor,
            // cannot happen until wait() releases it, so a fast reply is not missed.
            synchronized (waitLock) {
                sendFLRQ(flrqRequest);
                try {
                    // wait returns on a notify or after 10000 ms without telling which; the
                    // outcome is decided by re-reading the cache below.
                    waitLock.wait(10000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Failed to wait!!!");
                    return null;
                }
            }

            synchronized (this) {
                // Still null if the file did not arrive in time.
                b = fileList.get(new String(targetFileSha));
            }

            return b;
        }

        /**
         * Snapshots the bucket's bytes under the lock, then writes to disk without holding it, so
         * file I/O does not block packet parsing.
         */
        public boolean saveBucketToStorage(String bucketName, String rootPath) {
            // Let get a copy of file list
            Map<String, byte[]> fileBitsList = new HashMap<String, byte[]>();
            synchronized (this) {
                if (vfst == null) {
                    Log.e(TAG, "NULL VFST!!!");
                    return false;
                }

                CmdVFST.BucketInfo bi = vfst.bucketInfoMap.get(bucketName);
                if (bi == null) {
                    Log.e(TAG, "NULL BUCKET!!!");
                    return false;
                }

                for (String fileName : bi.fileInfoMap.keySet()) {
                    CmdVFST.BucketInfo.FileInfo fi = bi.fileInfoMap.get(fileName);
                    byte[] bits = fileList.get(new String(fi.fileHash));
                    // Null entries are kept so the write loop still visits the name and logs it as
                    // missing.
                    fileBitsList.put(fileName, bits); // it is possible to be null
                }
            }

            // ready to go ahead and dump the bits into files
            File dir = new File(rootPath, bucketName);
            // The mkdirs result is not used; the isDirectory check covers both a directory that
            // already existed and one just created.
            dir.mkdirs();
            if (!dir.isDirectory()) {
                Log.e(TAG, "Can't create the directory " + rootPath + File.separator + bucketName);
                return false;
            }

            for (String fileName : fileBitsList.keySet()) {
                String dstPathName = dir.getPath() + File.separator + fileName;
                OutputStream os = null;
                try {
                    // Checked before opening each destination. A name such as "../x" resolves
                    // outside dir and aborts the whole save with false, and files already written
                    // stay on disk.
                    if (!isInsideDirectory(dir, new File(dstPathName))) {
                        Log.e(TAG, "saveBucketToStorage: File is outside the bucket directory. " + fileName);
                        return false;
                    }
                    // The stream is opened before the null check, so a file whose bytes are
                    // missing is still created, as an empty file.
                    os = new FileOutputStream(dstPathName);
                    byte[] bits = fileBitsList.get(fileName);
                    if (bits == null) {
                        Log.e(TAG, "saveBucketToStorage: File is missing. " + fileName);
                    } else {
                        os.write(fileBitsList.get(fileName));
                    }
                    os.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "FNFE: " + dstPathName);
                    return false;
                } catch (IOException e) {
                    Log.e(TAG, "IOE: " + dstPathName);
                    try {
                        if (os != null) os.close();
                    } catch (IOException ignored) {
                    }
                    return false;
                }
            }

            return true;
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links. The separator is
         * appended so that "/data/ui2/f" does not pass for the base "/data/ui".
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Returns the first name found whose title is "index" and whose extension is .htm or
         * .html, ignoring case. Otherwise it returns the last .htm or .html name in the map's
         * iteration order, and null when there is none or no VFST or bucket. The dot > 0 test
         * skips names such as ".html", which have no title.
         */
        public String figureOutIndexFile(String bucketName) {
            synchronized (this) {
                CmdVFST.BucketInfo bi = null;
                if (vfst != null) {
                    bi = vfst.bucketInfoMap.get(bucketName);
                }

                if (bi != null) {
                    String indexName = null;
                    for (String fileName : bi.fileInfoMap.keySet()) {
                        int dot = fileName.lastIndexOf('.');
                        if (dot > 0) {
                            String title = fileName.substring(0, dot);
                            String ext = fileName.substring(dot);
                            // Any HTML file is remembered as a fallback; a later "index" match
                            // overrides it and ends the search.
                            if (ext.equalsIgnoreCase(".htm") || ext.equalsIgnoreCase(".html")) { // possible index file.
                                if (title.equalsIgnoreCase("index")) {
                                    indexName = fileName;
                                    break;
                                }

                                indexName = fileName;
                            }
                        }
                    }

                    return indexName;
                }
            }

            return null;
        }

        /**
         * Performs the same bucket and file lookup as getDataFromVFST but does not strip a '?'
         * suffix, so a name carrying a query string returns null here.
         */
        public String getMimeType(String bucketName, String resourceName) {
            synchronized (this) {
                String mimeType = null;

                if (vfst == null) {
                    Log.e(TAG, "getDataFromVFST: NULL VFST!!!");
                    return null;
                }

                CmdVFST.BucketInfo bi = vfst.bucketInfoMap.get(bucketName);
                if (bi == null) {
                    Log.e(TAG, "getDataFromVFST: NULL BUCKET!!!");
                    return null;
                }

                CmdVFST.BucketInfo.FileInfo fi = bi.fileInfoMap.get(resourceName);
                if (fi == null) {
                    Log.e(TAG, "getDataFromVFST: NULL RESOURCE!!! " + resourceName);
                    return null;
                }
                mimeType = fi.mimeType;

                return mimeType;
            }
        }
        
        /**
         * Direct cache access; callers must build the key with the same new String(hash)
         * conversion used when storing.
         */
        public synchronized byte[] getFileFromSha(String fileSha) {
            return fileList.get(fileSha);
        }
        
        /**
         * Returns 0 for a missing file as well as an empty one, so callers cannot tell the two
         * apart.
         */
        public synchronized int getFileSizeFromSha(String fileSha) {
            byte[] file = fileList.get(fileSha);
            return (file != null) ? file.length : 0;
        }

    }

    private static final String TAG = "LgsConnection";
    private Context mContext;

    /**
     * Read only by notifyEvent.
     */
    private Handler eventHandler; // UI's handler that we need to notify
    /**
     * Null before startClients and after tearDownConnection; every sender checks it and silently
     * drops the command while it is null.
     */
    private NetClient netClient;
    private AsyncServer asyncServer;
    private AsyncSocket clientSocket;
    public boolean clientsStarted;
    /**
     * Read by the socket data callback; once it is null, incoming packets are discarded.
     */
    public LgsClient lgsClient;

    public LgsConnection(Context context) {
        mContext = context;
        clientsStarted = false;
    }

    /**
     * Tears down first so the previous send thread exits and its server stops. Constructing
     * NetClient starts the sending thread, which opens the listening server.
     */
    public void startClients() {
        tearDownConnection();
        this.netClient = new NetClient(mContext);
        this.lgsClient = new LgsClient();
        clientsStarted = true;
    }

    public void setEventHandler(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Stops networking through NetClient.tearDown, then drops LgsClient, discarding cached files
     * and game, applet and VFST state.
     */
    public void tearDownConnection() {
        if (this.netClient != null) {
            this.netClient.tearDown();
        }

        // release the client's connections
        this.lgsClient = null;
        this.netClient = null;
        clientsStarted = false;
    }

    public boolean isConnected() {
        // False until a peer connects and again once the socket closes or tearDown clears the
        // field.
        return clientSocket != null ? clientSocket.isOpen() : false;
    }

    private synchronized AsyncSocket getSocket() {
        return clientSocket;
    }

    /**
     * Owns the sending thread and its queue, while the listening server and the adopted socket
     * live in the outer fields that tearDown clears.
     */
    private class NetClient {
        private final String CLIENT_TAG = "NetClient";
        private Thread mSendThread;
        /**
         * Holds at most 16 messages. While no peer is connected the thread never polls, so a 17th
         * sendMessage blocks its caller until a socket appears and the queue drains.
         */
        private BlockingQueue<byte[]> mSendQueue;
        /**
         * Volatile so a value set by tearDown on another thread is seen by the send loop.
         */
        private volatile boolean mSendThreadExit = false;
        private int QUEUE_CAPACITY = 16;

        public NetClient(Context context) {
            mContext = context;
            mSendThread = new Thread(new SendingThread());
            mSendThread.start();
        }

        /**
         * Setting the exit flag lets the send loop finish within about 100 ms, since both of its
         * waits last 100 ms.
         */
        public void tearDown() {
            if (clientSocket != null) {
                synchronized (clientSocket) {
                    clientSocket.close();
                    clientSocket = null;
                    Log.v(TAG, "closing clientSocket");
                }
            }
            if (asyncServer != null) asyncServer.stop(); // null until the sending thread has started
            mSendThreadExit = true;
        }

        /**
         * Blocks while the queue is full; if interrupted, the message is dropped and only logged.
         */
        public void sendMessage(byte[] msg) {
            try {
                mSendQueue.put(msg);
            } catch (InterruptedException e) {
                Log.e(CLIENT_TAG, "Error when calling sendMessage.");
            }
        }

        class SendingThread implements Runnable {
            /**
             * The queue is created here, inside NetClient's constructor and before the thread
             * starts, so sendMessage on a constructed NetClient always finds a queue.
             */
            public SendingThread() {
                mSendQueue = new ArrayBlockingQueue<byte[]>(QUEUE_CAPACITY);
            }

            @Override
            public void run() {
                // A server is created only when no socket is held yet.
                if (getSocket() == null) {
                    asyncServer = new AsyncServer();
                    asyncServer.listen(null, DanteProtocol.DANTE_CONNECTION_PORT, listenCallback);
                } else {
                    Log.e(CLIENT_TAG, "Socket already initialized. skipping!");
                }

                try {
                    while (!mSendThreadExit) {
                        // Queued messages wait here until a peer connects.
                        if (clientSocket == null) { // check socket
                            Thread.sleep(100);
                            continue; // try again later
                        }

                        // A timed poll rechecks the exit flag at least every 100 ms instead of
                        // blocking forever on an empty queue.
                        byte[] msg = mSendQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (msg == null) {
                            continue; // see whether tearDown asked to exit
                        }
                        clientSocket.write(new ByteBufferList(msg));
                        // After GBYE is written the loop ends, and any messages queued behind it
                        // are never sent.
                        if (isCommand(LGS_CMD_GBYE, msg) >= 0) {
                            mSendThreadExit = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(CLIENT_TAG, "Generic exception", e);
                    tearDown();
                    notifyListeners(LGS_STATUS_DISCONNECTED);
                }
            }

            private ListenCallback listenCallback = new ListenCallback() {
                // Kept across callbacks because a packet can be split over several reads;
                // incomingData holds the unparsed tail.
                byte[] payloadHeader = new byte[8];
                DynamicByteBuffer incomingData = new DynamicByteBuffer();

                @Override
                public void onAccepted(AsyncSocket socket) {
                    // Only the first accepted socket is wired up; while one is held, later
                    // connections get no callbacks.
                    if (getSocket() == null) {
                        clientSocket = socket;
                        clientSocket.setDataCallback(new DataCallback() {

                            @Override
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                try {
                                    // If appending fails, those bytes are lost and parsing
                                    // continues with whatever is buffered.
                                    incomingData.write(bb.getAllByteArray());
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                byte[] nextPacket = null;
                                // Extracts every complete packet now buffered. The 8-byte header
                                // is a four-character code followed by the payload length, which
                                // Utils.getInt reads at offset 4.
                                while (payloadHeader.length <= incomingData.size()) {
                                    // make sure there is a header we can parse
                                    payloadHeader = Arrays.copyOfRange(incomingData.toByteArray(), 0, payloadHeader.length);
                                    int nextPacketSize = Utils.getInt(payloadHeader, 4);

                                    // With 20 bytes buffered and a length of 16, 24 > 20 so it
                                    // waits for more. With a length of 8, one 16-byte packet is
                                    // taken, 4 bytes remain, and the loop stops because 4 < 8.
                                    if (nextPacketSize + 8 > incomingData.size()) {
                                        break; // not enough big packet
                                    }

                                    ByteBuffer bbuffer = ByteBuffer.allocate(4 + 4 + nextPacketSize);
                                    bbuffer.put(payloadHeader);
                                    byte[] bytes = Arrays.copyOfRange(incomingData.toByteArray(),
                                            payloadHeader.length, nextPacketSize + payloadHeader.length);
                                    bbuffer.put(bytes);

                                    nextPacket = bbuffer.array();

                                    // Drops header and payload so the next iteration starts at the
                                    // following packet.
                                    incomingData.consume(payloadHeader.length + nextPacketSize);
                                    if (lgsClient != null) {
                                        lgsClient.parseCommand(nextPacket);
                                    }
                                }
                            }
                        });

                        // The closed callback only notifies; clientSocket keeps its reference, so
                        // isConnected relies on isOpen.
                        clientSocket.setClosedCallback(new CompletedCallback() {

                            @Override
                            public void onCompleted(Exception ex) {
                                Log.i(TAG, "Client socket closed");
                                notifyListeners(LGS_STATUS_DISCONNECTED);
                            }
                        });
                        Log.i(TAG, "Client socket connected");
                        // Sent after both callbacks are installed, so observers react to a fully
                        // wired socket.
                        notifyListeners(LGS_STATUS_CONNECTED);
                    }
                }

                @Override
                public void onListening(AsyncServerSocket socket) {
                    Log.i(TAG, "Server listening on port " + socket.getLocalPort());
                }

                @Override
                public void onCompleted(Exception ex) {
                    Log.i(TAG, "Server socket closed");
                }
            };
        }
    }

    public String getCurrentServerDisplayName() {
        // Empty string until an INIT has been received in the current session.
        return lgsClient != null && lgsClient.init != null ? lgsClient.init.computerName : "";
    }

    /**
     * Each code is written as the first four bytes of an outgoing frame.
     */
    public static final String LGS_CMD_GBYE = "GBYE";
    public static final String LGS_CMD_BKND = "BKND";
    public static final String LGS_CMD_APFG = "APFG";
    public static final String LGS_CMD_APBG = "APBG";
    public static final String LGS_CMD_ATAP = "ATAP";
    public static final String LGS_CMD_FLRQ = "FLRQ";
    public static final String LGS_CMD_GMRN = "GMRN";
    public static final String LGS_CMD_ADBG = "ADBG";
    public static final String LGS_CMD_DBGL = "DBGL";

    /**
     * An 8-byte frame, "GBYE" followed by a zero length; the sending thread stops after writing
     * it.
     */
    public void sendBYE() {
        if (netClient != null) {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.put(LGS_CMD_GBYE.getBytes());
            bb.putInt(0);
            netClient.sendMessage(bb.array());
        }
    }

    public void sendBKND() {
        if (netClient != null) {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.put(LGS_CMD_BKND.getBytes());
            bb.putInt(0);
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * Frame layout is the code, the payload size, then the payload, with ints written big-endian
     * by ByteBuffer's default order. For appletId "abc" the size is 4+3+4 = 11, so 19 bytes are
     * sent.
     */
    public void sendAPFG(String appletId, int orientationFlag) {
        if (netClient != null) {
            byte[] appletid_utf8;
            try {
                appletid_utf8 = appletId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                appletid_utf8 = appletId.getBytes();
            }

            int size = 4 + appletid_utf8.length + 4; // appletId length | appletId | orientation flag
            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_APFG.getBytes());
            bb.putInt(size);
            bb.putInt(appletid_utf8.length);
            bb.put(appletid_utf8);
            bb.putInt(orientationFlag);
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * For appletId "abc" the size is 4+3 = 7, so 15 bytes are sent.
     */
    public void sendAPBG(String appletId) {
        if (netClient != null) {
            byte[] appletid_utf8;
            try {
                appletid_utf8 = appletId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                appletid_utf8 = appletId.getBytes();
            }

            int size = 4 + appletid_utf8.length; // appletId length | appletId
            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_APBG.getBytes());
            bb.putInt(size);
            bb.putInt(appletid_utf8.length);
            bb.put(appletid_utf8);
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * Sends two length-prefixed UTF-8 strings, the applet ID and then the tag ID.
     */
    public void sendATAP(String appletId, String tagId) {
        if (netClient != null) {
            byte[] appletid_utf8;
            try {
                appletid_utf8 = appletId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                appletid_utf8 = appletId.getBytes();
            }

            byte[] tagid_utf8;
            try {
                tagid_utf8 = tagId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                tagid_utf8 = tagId.getBytes();
            }

            int size = 4 + appletid_utf8.length + 4 + tagid_utf8.length; // appletId length | appletId |
                                                                         // tagId length | tagId
            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_ATAP.getBytes());
            bb.putInt(size);
            bb.putInt(appletid_utf8.length);
            bb.put(appletid_utf8);

            bb.putInt(tagid_utf8.length);
            bb.put(tagid_utf8);
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * The payload is a hash count followed by length-prefixed hashes. Two 20-byte hashes give a
     * size of 4+2*4+40 = 52 and a 60-byte frame; an empty array sends a count of 0 with a size of
     * 4.
     */
    public void sendFLRQ(byte[][] fileHashList) {
        if (netClient != null) {
            int size = 4 + fileHashList.length * 4; // add number of hashes (4 bytes)
            for (byte[] b : fileHashList) {
                size += b.length;
            }

            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_FLRQ.getBytes());
            bb.putInt(size);
            bb.putInt(fileHashList.length);

            for (byte[] b : fileHashList) {
                bb.putInt(b.length);
                bb.put(b);
            }
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * The peer's answer arrives as GMRR and is handled by updateGameStatus.
     */
    public void sendGMRN(String gameId) {
        if (netClient != null) {
            byte[] gameid_utf8;
            try {
                gameid_utf8 = gameId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                gameid_utf8 = gameId.getBytes();
            }

            int size = 4 + gameid_utf8.length; // game Id length + actual game Id
            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_GMRN.getBytes());
            bb.putInt(size);
            bb.putInt(gameid_utf8.length);
            bb.put(gameid_utf8);
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * Bit flags: ACLogTypeAny combines the five low bits into 31, and ACLogTypeHidden (32768) lies
     * outside it.
     */
    public static enum ACLogType {
        ACLogTypeLog(1 << 0),
        ACLogTypeWarning(1 << 1),
        ACLogTypeError(1 << 2),
        ACLogTypeUserInput(1 << 3),
        ACLogTypeResult(1 << 4),
        ACLogTypeAny(ACLogTypeLog.value | ACLogTypeWarning.value | ACLogTypeError.value | ACLogTypeUserInput.value | ACLogTypeResult.value),
        ACLogTypeHidden(1 << 15);

        private int value;

        private ACLogType(int value) {
            this.value = value;
        }
    }

    /**
     * Null message and url are sent as empty strings, and the context count is always 1. With
     * appletId "abc", message "hi" and an empty url the size is 4+3+4+4+4+2+4+0+4 = 29, so 37
     * bytes are sent.
     */
    public void sendADBG(String appletId, ACLogType logType, String message, String url, int lineNumber) {
        if (netClient != null) {

            if (message == null) {
                message = "";
            }
            if (url == null) {
                url = "";
            }

            byte[] appletid_utf8;
            try {
                appletid_utf8 = appletId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                appletid_utf8 = appletId.getBytes();
            }

            // TODO: handle the multiple context
            // how to pass the context number along with the logType?
            // do I pass back in the applet log line number? to bind contexts together?
            byte[] message_utf8;
            try {
                message_utf8 = message.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                message_utf8 = message.getBytes();
            }

            byte[] url_utf8;
            try {
                url_utf8 = url.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url_utf8 = url.getBytes();
            }
            // appletId length | appletId | number of contexts | logType | message length | message |
            // url length | url | line number
            int size = 4 + appletid_utf8.length + 4 + 4 + 4 + message_utf8.length + 4 + url_utf8.length + 4;

            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_ADBG.getBytes());
            bb.putInt(size);
            bb.putInt(appletid_utf8.length);
            bb.put(appletid_utf8);

            bb.putInt(1);
            bb.putInt(logType.value);

            bb.putInt(message_utf8.length);
            bb.put(message_utf8);

            bb.putInt(url_utf8.length);
            bb.put(url_utf8);

            bb.putInt(lineNumber);
            netClient.sendMessage(bb.array());
        }
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set. Observers run on the calling thread, which may be the socket thread or the
     * sending thread.
     */
    public void notifyListeners(Object data) {
        setChanged();
        notifyObservers(data);
    }

    public static class LogLine {
        public int severity;
        public Date timeStamp;
        public String logText;
    };

    public static final int GPLogSeverityInfo = 0x0000;
    public static final int GPLogSeverityWarning = 0x0001;
    public static final int GPLogSeverityError = 0x0002;
    public static final int GPLogSeverityMask = 0x0003;

    /**
     * Wraps one line, stamped with the current time, into a single-entry batch.
     */
    public void sendDBGL(int severity, String text) {
        LogLine data[] = new LogLine[1];
        data[0] = new LogLine();
        data[0].severity = severity;
        data[0].timeStamp = new Date();
        data[0].logText = text;
        sendDBGL(data);
    }

    /**
     * The payload is a line count, then for each line its severity, timestamp length, timestamp,
     * text length and UTF-8 text. One line with a 20-byte timestamp and text "ok" gives numBytes
     * 4+4+20+4+2 = 34, a size of 38 and a 46-byte frame.
     */
    public void sendDBGL(LogLine data[]) {
        if (netClient != null) {
            int numBytes = 0;
            List<byte[]> list = new ArrayList<>();

            for (LogLine line : data) {
                byte[] severity = new byte[4];
                Utils.toBytes(line.severity, severity, 0);
                numBytes += severity.length;
                list.add(severity);

                String timeStampString = Utils.getIso8601(line.timeStamp);
                byte[] timeStampBytes = timeStampString.getBytes();
                byte[] timeStampLengthBytes = new byte[4];
                Utils.toBytes(timeStampBytes.length, timeStampLengthBytes, 0);
                numBytes += timeStampLengthBytes.length;
                list.add(timeStampLengthBytes);

                numBytes += timeStampBytes.length;
                list.add(timeStampBytes);
                byte[] textBytes;
                try {
                    textBytes = line.logText.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    textBytes = line.logText.getBytes();
                }

                byte[] textLengthBytes = new byte[4];
                Utils.toBytes(textBytes.length, textLengthBytes, 0);
                numBytes += textLengthBytes.length;
                list.add(textLengthBytes);

                numBytes += textBytes.length;
                list.add(textBytes);
            }

            // The extra 4 bytes count the line-count field written before the lines.
            int size = 4 + numBytes;

            ByteBuffer bb = ByteBuffer.allocate(4 + 4 + size);
            bb.put(LGS_CMD_DBGL.getBytes());
            bb.putInt(size);
            bb.putInt(data.length);

            for (byte[] barr : list) {
                bb.put(barr);
            }

            netClient.sendMessage(bb.array());
        }
    }

    public static final String LGS_CMD_HELO = "HELO";
    public static final String LGS_CMD_ACAT = "ACAT";

    public static final int GPA_FLAGS_MINI_APPLET = 0x0001;
    public static final int GPA_FLAGS_NOT_SUPPORT_PHONE = 0x0002;
    public static final int GPA_FLAGS_NOT_SUPPORT_TABLET = 0x0004;
    public static final int GPA_FLAGS_BLACK_BACKGROUND = 0x0004;
    public static final int GPA_FLAGS_DUAL_STATE = 0x0008;
    public static final int GPA_FLAGS_ORIENTATION_PORTRAIT = 0x0001;
    public static final int GPA_FLAGS_ORIENTATION_LANDSCAPE = 0x0010;

    /**
     * Tested against GMLS game flags to set GameData.sdkEnabled.
     */
    public static final int ACA_FLAGS_SDK_ENABLED = 0x0002;

    /**
     * setEventHandler must have been called first, since the handler is used without a null check.
     */
    public synchronized void notifyEvent(String key, String value) {
        Bundle messageBundle = new Bundle();
        messageBundle.putString(key, value);
        Message message = new Message();
        message.setData(messageBundle);
        eventHandler.sendMessage(message);
    }

    /**
     * Returns -1 when the first four bytes are a different code, -2 when the size field disagrees
     * with data.length - 8, and otherwise the payload size. For example, a "GMLS" frame of 20
     * bytes with size 12 returns 12, but with size 13 it returns -2. An empty payload returns 0,
     * which callers still accept because they test for >= 0.
     */
    public int isCommand(String cmd, byte[] data) {
        String fourcc = new String(data, 0, 4);
        if (fourcc.equals(cmd) == false) {
            return -1; // not the expected command
        } else {
            int size = Utils.getInt(data, 4);
            if (size != data.length - 8) {
                return -2;
            } else {
                return size;
            }
        }
    }
}
