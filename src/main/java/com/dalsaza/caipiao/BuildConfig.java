package com.dalsaza.caipiao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
