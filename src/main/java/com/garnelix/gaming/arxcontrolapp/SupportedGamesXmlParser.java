/*
 * Reads a supported-games list from XML with a pull parser. The layout uses dict elements that
 * hold key elements, each followed by a typed value element. parse walks every event of the
 * document and hands each dict start tag to parseGameEntry and each version start tag to
 * parseGameListVersion. Both consume input up to their own end tag before the walk resumes. The
 * zip overloads only locate the entry and open its stream, and any IO or XML error makes the whole
 * result null rather than partial.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SupportedGamesXmlParser {
    private static final String TAG = SupportedGamesXmlParser.class.getSimpleName();

    private static final String GE_VER = "version";
    private static final String GE_DICT = "dict";
    private static final String GE_KEY = "key";
    private static final String GE_STRING = "string";
    private static final String GE_INTEGER = "integer";

    // We don't use namespaces
    private static final String NS = null;

    /**
     * Result of parse: the version string, null if no version element appeared, and the entries in
     * document order.
     */
    public static class GameList {
        String gameListVersion;
        List<GameEntry> items;
        public GameList() {
            items = new ArrayList<GameEntry>();
        }
    }

    /**
     * Map from key to value for one dict; each value is a String or an Integer, depending on its
     * value element.
     */
    public static class GameEntry {
        Map<String, Object> items;
        public GameEntry() {
            items = new HashMap<String, Object>();
        }
    }

    /**
     * Opens and closes the zip itself; returns null when the file can't be opened, the entry is
     * absent or parsing fails.
     */
    public static GameList parseZipEntry(String zipPathName, String entryName) {
        GameList supportedGamesList = null;
        try (ZipFile zf = new ZipFile(zipPathName)) {
            supportedGamesList = parseZipEntry(zf, entryName);
        } catch (IOException ex) {
            Log.e(TAG, "IOE", ex);
        }
        return supportedGamesList;
    }

    /**
     * Leaves zf open for the caller, which may still read icon entries from it.
     */
    public static GameList parseZipEntry(ZipFile zf, String entryName) {
        GameList supportedGamesList = null;
        try {
            ZipEntry ze = zf.getEntry(entryName);
            if (ze != null) {
                try (InputStream is = zf.getInputStream(ze)) { // closed on the error paths too
                    supportedGamesList = parse(is);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOE", ex);
        }
        return supportedGamesList;
    }

    public static GameList parse(InputStream is) {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // Moves to the root start tag so the loop begins on it; the root itself is only
            // handled if it is a dict or version element.
            parser.nextTag();

            GameList supportedGamesList = new GameList();

            int evtType = parser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                case XmlPullParser.START_TAG:
                    // Other start tags, the root included, are passed over, so dict elements
                    // nested at any depth outside another dict are still found.
                    if (parser.getName().equals(GE_DICT)) {
                        GameEntry ge = parseGameEntry(parser);
                        if (ge == null) {
                            throw new IOException();
                        }
                        supportedGamesList.items.add(ge);
                    } else if (parser.getName().equals(GE_VER)) {
                        String glv = parseGameListVersion(parser);
                        // A version element with no string value aborts the whole parse through
                        // the IOException catch, so the caller gets null.
                        if (glv == null) {
                            throw new IOException();
                        }
                        supportedGamesList.gameListVersion = glv;
                    }
                    break;
                default:
                    break;
                }
                // After a handler returns, the parser sits on that element's end tag, so next()
                // continues past it.
                evtType = parser.next();
            }

            is.close();
            return supportedGamesList;
        } catch (IOException ioex) {
                Log.e(TAG, "unzip: IOE", ioex);
        } catch (XmlPullParserException xpex) {
                Log.e(TAG, "xml: XPPE", xpex);
        }
        return null;
    }

    /**
     * Each child pair is a key element followed by a value element. The key's text is ignored and
     * the last string-typed value wins: key/string 1.2 followed by key/integer 3 returns 1.2.
     */
    private static String parseGameListVersion(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, GE_VER);
        String glv = null;
        // Stops at the version element's own end tag, because parseText and the require calls
        // leave the parser on each child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            parser.require(XmlPullParser.START_TAG, NS, GE_KEY);
            parseText(parser);
            parser.require(XmlPullParser.END_TAG, NS, GE_KEY);
            parser.nextTag();
            String valueType = parser.getName();
            String itemValue = parseText(parser);
            parser.require(XmlPullParser.END_TAG, NS, valueType);
            if (valueType.equals(GE_STRING)) {
                glv = itemValue;
            }
        }
        return glv;
    }

    /**
     * String values stay strings and integer values go through Integer.parseInt. Any other value
     * type is dropped, and a repeated key keeps its last value.
     */
    private static GameEntry parseGameEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, GE_DICT);
        GameEntry ge = new GameEntry();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            parser.require(XmlPullParser.START_TAG, NS, GE_KEY);
            String itemKey = parseText(parser);
            parser.require(XmlPullParser.END_TAG, NS, GE_KEY);
            // Skips whitespace between the key and value elements and stops on the value's start
            // tag.
            parser.nextTag();
            String valueType = parser.getName();
            String itemValue = parseText(parser);
            parser.require(XmlPullParser.END_TAG, NS, valueType);
            if (valueType.equals(GE_STRING)) {
                ge.items.put(itemKey, itemValue);
            } else if (valueType.equals(GE_INTEGER)) {
                ge.items.put(itemKey, Integer.parseInt(itemValue));
            }
        }
        return ge;
    }

    /**
     * Returns an element's text and leaves the parser on its end tag; for an empty element, next()
     * already lands on the end tag and the result is the empty string.
     */
    private static String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
