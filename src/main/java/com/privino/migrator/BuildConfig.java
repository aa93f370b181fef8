package com.privino.migrator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
