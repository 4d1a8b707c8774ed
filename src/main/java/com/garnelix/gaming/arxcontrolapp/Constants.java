/*
 * Holds shared bundle keys, dialog tags and orientation angle ranges.
 */
package com.garnelix.gaming.arxcontrolapp;

public class Constants {

    public static final String KEY_FRAGMENT_INDEX = "fragment_index";
	// dialog tag
    public static final String DLG_TAG_CONNECTION_LOST = "connection_lost";

	// Orientation ranges for phone portrait mode (degrees)
	public static final int PHONE_PORTRAIT_DEGREES_MIN = 340;
	/**
	 * The portrait range wraps through 0: min 340 exceeds max 20, so an angle is inside when it is
	 * at least 340 or at most 20.
	 */
	public static final int PHONE_PORTRAIT_DEGREES_MAX = 20;

	public static final int PHONE_REVERSE_PORTRAIT_DEGREES_MIN = 150;
	public static final int PHONE_REVERSE_PORTRAIT_DEGREES_MAX = 200;

	// dialog tag
    public static final String DLG_TAG_CONNECT_TO = "dlg_tag_connect_to";
}
