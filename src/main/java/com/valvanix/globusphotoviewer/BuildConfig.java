package com.valvanix.globusphotoviewer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
