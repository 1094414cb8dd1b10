package com.example.jellydroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
