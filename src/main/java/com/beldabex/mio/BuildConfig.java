package com.beldabex.mio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
