package com.e5e.ydpd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
