package com.zalvidor.software.multiusernotifier;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
