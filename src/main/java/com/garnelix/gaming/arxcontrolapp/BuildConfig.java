package com.garnelix.gaming.arxcontrolapp;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
