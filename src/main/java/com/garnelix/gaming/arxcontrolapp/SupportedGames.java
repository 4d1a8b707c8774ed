/*
 * Loads the list of supported games on a background thread and publishes it to observers in two
 * stages. prepare() resets the shared state and starts run(), which first copies the zip bundled
 * in the app assets into the app's files directory, parses it and notifies STATUS_DEFAULT. It then
 * uses the version read from that list to download a signature and a newer zip. It checks the
 * zip's MD5 against the digest recovered from the signature, and on a match parses it and notifies
 * STATUS_LATEST. Observers are notified on the worker thread, and items, lastError and
 * gameListVersion are also written there.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SupportedGames extends Observable implements Runnable {

    private static final String TAG = SupportedGames.class.getSimpleName();

    private static final String URL_PRE_ZIP_FILE_NAME = "http://updates.vendor.example/vendor/gaming/onyxia/game_panel_mobile";
    private static final String URL_PRE_SIG_FILE_NAME = "http://updates.vendor.example/vendor/gaming/onyxia/game_panel_mobile";

    private static final String URL_POST_ZIP_FILE_NAME = "and/32/supportedgames.zip";
    private static final String URL_POST_SIG_FILE_NAME = "and/32/supportedgames.zip.sig";
    private static final String URL_ZIP_FILE_NAME = URL_PRE_ZIP_FILE_NAME + "/1.00/" + URL_POST_ZIP_FILE_NAME;
    private static final String URL_SIG_FILE_NAME = URL_PRE_SIG_FILE_NAME + "/1.01/" + URL_POST_SIG_FILE_NAME;
    private static final String ZIP_FILE_NAME = "supported_games.zip";
    private static final String SIG_FILE_NAME = "supported_games.zip.sig";

    /**
     * Passed as the notifyObservers argument so an observer can tell the bundled list from the
     * downloaded one.
     */
    public static final String STATUS_DEFAULT = "default_supported_games";
    public static final String STATUS_LATEST = "latest_supported_games";

    /**
     * Values held in lastError: prepare resets it to ERROR_NOT_READY, and parseZipFile sets one of
     * the other three.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_NOT_READY = -1;
    public static final int ERROR_FILE_MISSING = -2;
    public static final int ERROR_XML_MISSING = -3;

    private static final String XML_FILE_NAME = "SupportedGames.xml";

    private static final String KEY_UID = "uid";
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_ICONURL = "iconurl";

    private final Context mContext;

    /**
     * Reflects only the latest parseZipFile call, so a failed parse of the download leaves an
     * error code here while items still holds the bundled list; a failed authentication never
     * calls the parser and leaves the earlier code in place.
     */
    public int lastError = ERROR_NOT_READY;

    /**
     * Keyed by game uid; null until prepare(), then replaced as a whole map by run() and never
     * modified in place, so a reader holding the old map never sees a half-built one.
     */
    public Map<String, GameData> items = null;

    /**
     * Version string from the most recently parsed list; run() inserts it into the download paths.
     */
    public String gameListVersion = null;

    /**
     * One game ready for display, with its icon already decoded from the zip.
     */
    public static class GameData {
        public String uid;
        public String title;
        public String url;
        public Bitmap icon;

        public GameData(String uid, String title, String url, Bitmap icon) {
            this.uid = uid;
            this.title = title;
            this.url = url;
            this.icon = icon;
        }
    }

    public SupportedGames(Context ctxt) {
        mContext = ctxt;
    }

    /**
     * Must be called to start loading; it clears lastError and items before the worker thread
     * begins writing them.
     */
    public void prepare() {
        lastError = ERROR_NOT_READY;
        items = new HashMap<String, GameData>();
        new Thread(this).start();
    }

    /**
     * Copies one asset into a local file and returns false on any IOException, after which the
     * destination may hold a partial copy.
     */
    private boolean copyAsset(String srcPathName, String dstPathName) {
        AssetManager am = mContext.getAssets();
        boolean done = false;
        try {
            // copy compressed supported games list from the asset folder
            try (InputStream is = am.open(srcPathName);
                 OutputStream os = new FileOutputStream(dstPathName)) {
                Utils.copyStream(is, os);
            }
            done = true;
        } catch (IOException ex) {
            Log.e(TAG, "copyAsset: IOE, asset(" + srcPathName + ") to " + dstPathName, ex);
        }
        return done;
    }

    /**
     * Downloads srcUrl into dstPathName and returns true only if the whole body was copied.
     * HttpURLConnection.getInputStream throws an IOException for error status codes, so a file
     * absent on the server yields false. The connection is disconnected on both outcomes.
     */
    private boolean copyAssetFromUrl(String srcUrl, String dstPathName) {
        boolean ret = false;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(srcUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            try (InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                 OutputStream os = new FileOutputStream(dstPathName)) {
                Utils.copyStream(is, os);
            }
            ret  = true;
        } catch (MalformedURLException e) {
            Log.e(TAG, "copyAssetFromUrl: MURLE, " + srcUrl + " is malformed.", e);
        } catch (IOException e) {
            Log.e(TAG, "copyAssetFromUrl: IOE", e);
        }
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        return ret;
    }

    /**
     * Reads the XML at rootFolder + XML_FILE_NAME and each icon at rootFolder plus its iconurl;
     * run() passes an empty rootFolder, so both sit at the zip root. Returns null and sets
     * lastError when the zip cannot be opened or the XML is absent or unparsable. Otherwise it
     * sets ERROR_SUCCESS, even if every entry was skipped.
     */
    private Map<String, GameData> parseZipFile(String dstPathName, String rootFolder) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(dstPathName);
        } catch (IOException ex) {
            Log.e(TAG, "Can't open the zip file", ex);
        }
        if (zf == null) {
            lastError = ERROR_FILE_MISSING;
            return null;
        }

        SupportedGamesXmlParser.GameList gl = SupportedGamesXmlParser.parseZipEntry(zf, rootFolder + XML_FILE_NAME);
        if (gl == null) {
            lastError = ERROR_XML_MISSING;
            closeZipFile(zf);
            return null;
        }

        // Set before the entries are read, so the version changes even when no icon loads.
        gameListVersion = gl.gameListVersion;

        Map<String, GameData> newItems = new HashMap<String, GameData>();

        // An entry whose icon is missing, unreadable or undecodable is left out rather than
        // failing the list; entries sharing a uid collapse to the last one put.
        for (SupportedGamesXmlParser.GameEntry ge : gl.items) {
            String uid = (String)ge.items.get(KEY_UID);
            String title = (String)ge.items.get(KEY_TITLE);
            String url = (String)ge.items.get(KEY_URL);
            String iconurl = (String)ge.items.get(KEY_ICONURL);

            ZipEntry ze = zf.getEntry(rootFolder + iconurl);
            if (ze == null) {
                Log.e(TAG, "ERR: can't find image file!!! " + iconurl);
                continue;
            }
            InputStream inputStream = null;
            try {
                inputStream = zf.getInputStream(ze);
            } catch (IOException ex) {
                Log.e(TAG, "ERR: can't get the input stream!!! " + iconurl, ex);
                continue;
            }
            Bitmap icon = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException ex) {
                Log.e(TAG, "ERR: can't close the input stream " + iconurl, ex);
            }

            if (icon == null) {
                Log.e(TAG, "Can't decode the icon!!! " + iconurl);
                continue;
            }

            newItems.put(uid, new GameData(uid, title, url, icon));
        }
        closeZipFile(zf);
        lastError = ERROR_SUCCESS;

        return newItems;
    }

    private static void closeZipFile(ZipFile zf) {
        try {
            zf.close();
        } catch (IOException ex) {
            Log.e(TAG, "Can't close the zip file", ex);
        }
    }

    @Override
    public void run() {
        // The bundled copy and the later download share this path, so a downloaded zip overwrites
        // the bundled copy on disk.
        String dstPathName = mContext.getFilesDir().getPath() + File.separator + ZIP_FILE_NAME;
        String dstSigPathName = mContext.getFilesDir().getPath() + File.separator + SIG_FILE_NAME;
        // Sized for a 16-byte MD5 digest.
        byte[] dec = new byte[16];
        byte[] md5;

        String StoredVersion = null;
        boolean signatureStored = false;
        boolean signatureExists = false;
        boolean authResult = false;
        Map<String, GameData> newItems;

        // The bundled list is published first, so observers have data even when the download steps
        // fail.
        if (copyAsset(ZIP_FILE_NAME, dstPathName)) {
            newItems = parseZipFile(dstPathName, "");
            if (newItems != null) {
                items = newItems;
                setChanged();
                notifyObservers(STATUS_DEFAULT);
            }
            else
                Log.e(TAG, "The default file is corrupted.");
        }

        if(signatureStored) {
            String newSigVersion = URL_PRE_SIG_FILE_NAME+ File.separator +StoredVersion+File.separator+URL_POST_SIG_FILE_NAME;
        } else {
            // The URL is prefix, separator, version, separator, suffix, with the version taken
            // from the bundled list's gameListVersion; a version of 2 gives prefix/2/suffix.
            String lastSigVersion = URL_PRE_SIG_FILE_NAME +File.separator+ gameListVersion + File.separator+URL_POST_SIG_FILE_NAME;
            if(copyAssetFromUrl(lastSigVersion, dstSigPathName)) {
                signatureExists=true;
            } else {
                signatureExists=false;
                Log.e(TAG,"The signature is not found");
            }
        }
        // Without the signature the newer zip is never fetched, and observers keep the bundled
        // list.
        if (signatureExists) {
            //Download Zip file
            String lastZipFileName = URL_PRE_ZIP_FILE_NAME + File.separator + gameListVersion+File.separator+URL_POST_ZIP_FILE_NAME;

            // The zip for the same version is saved to the bundled copy's path.
            if (copyAssetFromUrl(lastZipFileName, dstPathName)) {
                //calculate MD5
                md5 = Utils.fileToMD5(dstPathName);
                //decrypt the MD5 carried in the signature file

                try {
                    byte[] decTemp = Utils.decryptRSA(mContext,dstSigPathName);
                    // Only the 16 bytes starting at offset 47 of the decrypted signature are
                    // compared. If decryption throws, the exception is only printed and dec keeps
                    // its initial contents.
                    System.arraycopy(decTemp, 47, dec, 0, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Compare to the one downloaded from the server

                if(md5 != null && Arrays.equals(md5,dec)) {
                    authResult = true;
                } else {
                    Log.e(TAG ,"authenticate Fail");
                }
                // Only an authenticated zip is parsed and published; otherwise observers keep the
                // bundled list, even though the file on disk is now the download.
                if(authResult) {
                    Utils.byteArrayToHex(md5);
                    newItems = parseZipFile(dstPathName, "");
                    if (newItems != null) {
                        items = newItems;
                        setChanged();
                        notifyObservers(STATUS_LATEST);
                    }
                    else
                        Log.e(TAG, "The latest file is corrupted.");
                }
            }

        }

    }
}
