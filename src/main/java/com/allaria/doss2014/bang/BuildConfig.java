package com.allaria.doss2014.bang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
