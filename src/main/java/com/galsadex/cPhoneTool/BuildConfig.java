package com.galsadex.cPhoneTool;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
