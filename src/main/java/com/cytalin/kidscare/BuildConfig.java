package com.cytalin.kidscare;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
