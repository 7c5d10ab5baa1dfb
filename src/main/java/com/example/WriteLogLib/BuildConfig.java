package com.example.WriteLogLib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
