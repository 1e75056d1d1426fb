package com.talrivel.call;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
