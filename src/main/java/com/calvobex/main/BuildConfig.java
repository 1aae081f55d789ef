package com.calvobex.main;

public final class BuildConfig {
  public final static boolean DEBUG = true;
  /** The app server; the system property calvobex.api overrides it. */
  public final static String API_URL = System.getProperty("calvobex.api", "http://127.0.0.1:8091/");
}
