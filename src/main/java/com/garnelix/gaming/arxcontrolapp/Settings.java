/*
 * Static helpers that persist the app's settings in the default SharedPreferences of whatever
 * Context is passed in. Each getter reads one key and returns a fixed default when the key is
 * absent, and each setter writes that key with commit, so the write finishes before the call
 * returns. The hidden game and hidden applet sets are kept per server: the server name is appended
 * to the key prefix. The add and remove helpers read a set, copy it, change the copy and write it
 * back, and they write only when membership actually changes. A device UUID is created on first
 * request and then reused.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Settings {
	public static final String KEY_APPLET_SELECTOR = "pref_applet_selector";
	public static final String KEY_SELECTED_APLET_ID = "pref_selected_applet_id";
	public static final String KEY_APPLET_OFFSET = "pref_applet_offset";
	/**
	 * Used only as a prefix: the server name is appended, so each server gets its own hidden set.
	 */
	public static final String KEY_HIDDEN_GAME_LIST = "pref_hidden_game_list";
	public static final String KEY_HIDDEN_APPLETS_LIST = "pref_hidden_applets_list";	
	public static final String KEY_LAST_SERVER_NAME = "pref_last_connected_server_name";
	public static final String KEY_DEVICE_UUID = "pref_device_uuid";
	public static final String KEY_MINIMIZED_APPLETS_LIST = "pref_minimized_applets_list";	
	public static final String KEY_LAST_FULL_APPLET = "pref_last_full_applet";
	public static final String KEY_LAST_MINI_APPLET = "pref_last_mini_applet";
	/**
	 * Private, unlike the other keys, so it is read and written only through getPowerSaverOn and
	 * setPowerSaverOn.
	 */
	private static final String KEY_POWER_SAVER = "pref_power_saver";

	
	/**
	 * Returns an empty string when no server name has been stored yet.
	 */
	public static String getLastServerName(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getString(KEY_LAST_SERVER_NAME, "");
	}
	
	public static boolean getAppletSelectorState(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getBoolean(KEY_APPLET_SELECTOR, false);
	}
	
	/**
	 * Every setter here follows the same pattern: open an editor, put one value, and commit
	 * synchronously on the calling thread.
	 */
	public static void setAppletSelectorState(Context ctxt, boolean appletSelectorOn) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putBoolean(KEY_APPLET_SELECTOR, appletSelectorOn);
		pe.commit();	
	}

	/**
	 * Returns 0 when no id has been stored.
	 */
	public static int getSelectedAppletID(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getInt(KEY_SELECTED_APLET_ID, 0);
	}

	/**
	 * Stores the value under the offset key, which is separate from the selected-applet key
	 * written by setSelectedAppletID.
	 */
	public static void setAppletOffset(Context ctxt, int selectedID) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putInt(KEY_APPLET_OFFSET, selectedID);
		pe.commit();					
	}

	public static int getAppletOffset(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getInt(KEY_APPLET_OFFSET, 0);
	}

	public static void setSelectedAppletID(Context ctxt, int selectedID) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putInt(KEY_SELECTED_APLET_ID, selectedID);
		pe.commit();				
	}
	
	/**
	 * Defaults to false, so the power saver is off until it is explicitly turned on.
	 */
	public static boolean getPowerSaverOn(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getBoolean(KEY_POWER_SAVER, false);
	}
	
	public static void setPowerSaverOn(Context ctxt, boolean powerSaverOn) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putBoolean(KEY_POWER_SAVER, powerSaverOn);
		pe.commit();		
	}
	
	public static void setLastServerName(Context ctxt, String serverName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putString(KEY_LAST_SERVER_NAME, serverName);
		pe.commit();
	}
	
	/**
	 * The key is the prefix plus the server name; for a server named "Desk" it is
	 * "pref_hidden_game_listDesk". The returned set must not be modified in place, which is why
	 * the add and remove helpers below work on a copy.
	 */
	public static Set<String> getHiddenGameList(Context ctxt, String serverName) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getStringSet(KEY_HIDDEN_GAME_LIST + serverName, new HashSet<String>());
	}

	public static Set<String> getHiddenAppletsList(Context ctxt, String serverName) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getStringSet(KEY_HIDDEN_APPLETS_LIST + serverName, new HashSet<String>());
	}
	
	/**
	 * Replaces the whole stored set for that server with the given set.
	 */
	public static void setHiddenGameList(Context ctxt, String serverName, Set<String> hiddenGameList) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putStringSet(KEY_HIDDEN_GAME_LIST + serverName, hiddenGameList);
		pe.commit();		
	}
	
	public static void setHiddenAppletsList(Context ctxt, String serverName, Set<String> hiddenAppletList) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putStringSet(KEY_HIDDEN_APPLETS_LIST + serverName, hiddenAppletList);
		pe.commit();		
	}

	/**
	 * Read, copy, add, write back. If the game is already hidden, nothing is written.
	 */
	public static void addHiddenGameToList(Context ctxt, String serverName, String hiddenGame) {
		Set<String> hiddenGameList = getHiddenGameList(ctxt, serverName);
		if (!hiddenGameList.contains(hiddenGame)) {
			Set<String> newHiddenGameList = new HashSet<String>();
			newHiddenGameList.addAll(hiddenGameList);
			newHiddenGameList.add(hiddenGame);
			setHiddenGameList(ctxt, serverName, newHiddenGameList);
		}
	}
	
	/**
	 * Same read-copy-write sequence as addHiddenGameToList, but on the per-server applet set.
	 */
	public static void addHiddenAppletToList(Context ctxt, String serverName, 
			String hiddenAppletId) {
		Set<String> hiddenAppletList = getHiddenAppletsList(ctxt, serverName);
		if (!hiddenAppletList.contains(hiddenAppletId)) {
			Set<String> newHiddenAppletList = new HashSet<String>();
			newHiddenAppletList.addAll(hiddenAppletList);
			newHiddenAppletList.add(hiddenAppletId);
			setHiddenAppletsList(ctxt, serverName, newHiddenAppletList);
		}
	}

	/**
	 * Writes only when the game is present. Otherwise the stored set is left untouched.
	 */
	public static void removeHiddenGameFromList(Context ctxt, String serverName, 
									String hiddenGame) {
		Set<String> hiddenGameList = getHiddenGameList(ctxt, serverName);
		if (hiddenGameList.contains(hiddenGame)) {
			Set<String> newHiddenGameList = new HashSet<String>();
			newHiddenGameList.addAll(hiddenGameList);
			newHiddenGameList.remove(hiddenGame);
			setHiddenGameList(ctxt, serverName, newHiddenGameList);
		}
	}
	
	/**
	 * Mirror of removeHiddenGameFromList for applet ids.
	 */
	public static void removeHiddenAppletFromList(Context ctxt, String serverName, 
											String hiddenAppletId) {
		Set<String> hiddenAppletsList = getHiddenAppletsList(ctxt, serverName);
		if (hiddenAppletsList.contains(hiddenAppletId)) {
			Set<String> newHiddenAppletsList = new HashSet<String>();
			newHiddenAppletsList.addAll(hiddenAppletsList);
			newHiddenAppletsList.remove(hiddenAppletId);
			setHiddenAppletsList(ctxt, serverName, newHiddenAppletsList);
		}
	}
	
	/**
	 * The default is null rather than "", so "never stored" can be told apart. The first call
	 * generates a random UUID and commits it, and every later call returns that same stored
	 * string.
	 */
	public static String getDeviceUUIDString(Context ctxt) {
	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		String deviceUUID = sp.getString(KEY_DEVICE_UUID, null);
		if (deviceUUID == null) {
			deviceUUID = UUID.randomUUID().toString();
			SharedPreferences.Editor pe = sp.edit();
			pe.putString(KEY_DEVICE_UUID, deviceUUID);
			pe.commit();
		}
		return deviceUUID;
	}

	/**
	 * Unlike the hidden sets, the minimized set is global. Its key is not combined with a server
	 * name.
	 */
	public static void addMinimizeAppletToList(Context ctxt, String appletId) {
		Set<String> minimizedAppletList = getMinimizedAppletsList(ctxt);
		if (!minimizedAppletList.contains(appletId)) {
			Set<String> newMiniminizedAppletList = new HashSet<String>();
			newMiniminizedAppletList.addAll(minimizedAppletList);
			newMiniminizedAppletList.add(appletId);
			setMinimizedAppletsList(ctxt, newMiniminizedAppletList);
		}
	}
	
	/**
	 * Removes the id from the global minimized set, writing only if the id was present.
	 */
	public static void removeMinimizeAppletToList(Context ctxt, String appletId) {
		Set<String> minimizedAppletsList = getMinimizedAppletsList(ctxt);
		if (minimizedAppletsList.contains(appletId)) {
			Set<String> newMinimizedAppletsList = new HashSet<String>();
			newMinimizedAppletsList.addAll(minimizedAppletsList);
			newMinimizedAppletsList.remove(appletId);
			setMinimizedAppletsList(ctxt, newMinimizedAppletsList);
		}
	}

	/**
	 * Returns an empty HashSet when nothing has been stored. Callers that need to change it should
	 * copy it first.
	 */
	public static Set<String> getMinimizedAppletsList(Context ctxt) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getStringSet(KEY_MINIMIZED_APPLETS_LIST, new HashSet<String>());
	}
	
	public static void setMinimizedAppletsList(Context ctxt, Set<String> minimizedAppletList) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putStringSet(KEY_MINIMIZED_APPLETS_LIST, minimizedAppletList);
		pe.commit();		
	}
	
	/**
	 * Overwrites any earlier value. There is a single slot, not a history.
	 */
	public static void setLastFullAppletOpen(Context ctxt, String appletId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putString(KEY_LAST_FULL_APPLET, appletId);
		pe.commit();
	}

	/**
	 * An empty string means no full applet has been recorded.
	 */
	public static String getLastFullAppletOpen(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getString(KEY_LAST_FULL_APPLET, "");
	}	
	
	public static void setLastMiniAppletOpen(Context ctxt, String appletId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor pe = sp.edit();
		pe.putString(KEY_LAST_MINI_APPLET, appletId);
		pe.commit();		
	}
	
	/**
	 * An empty string means no mini applet has been recorded.
	 */
	public static String getLastMiniAppletOpen(Context ctxt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return sp.getString(KEY_LAST_MINI_APPLET, "");
	}
}
