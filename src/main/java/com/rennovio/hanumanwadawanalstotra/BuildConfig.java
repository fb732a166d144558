package com.rennovio.hanumanwadawanalstotra;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
