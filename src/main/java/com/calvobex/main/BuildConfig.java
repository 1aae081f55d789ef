package com.calvobex.main;

public final class BuildConfig {
  public final static boolean DEBUG = true;
  /** The app server (system property calvobex.api overrides it); the stand-in in stubs/server listens here. */
  public final static String API_URL = System.getProperty("calvobex.api", "http://127.0.0.1:8091/");
}
