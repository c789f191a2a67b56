package com.lanvaro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
