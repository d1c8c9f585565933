package com.pritabex.valentinesdaylivewallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
