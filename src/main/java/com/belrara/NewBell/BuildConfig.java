package com.belrara.NewBell;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
