package com.w.ott.client.openhltz;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
