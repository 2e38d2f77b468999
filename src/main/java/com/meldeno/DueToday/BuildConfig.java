package com.meldeno.DueToday;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
