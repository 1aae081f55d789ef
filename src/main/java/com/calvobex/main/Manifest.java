/*
 * Holds the app-specific permission string named for JPush messages.
 */
package com.calvobex.main;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.calvobex.main.permission.JPUSH_MESSAGE";
  }
}
