package com.pelrafen.axxon_face;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.pelrafen.axxon_face";
   public static final String BUILD_KEY = "null";
   public static final String BUILD_NUMBER = "null";
   public static final String BUILD_TIME = "2021-03-11T12:36Z";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String VCS_BRANCH = "master";
   public static final String VCS_IDN = "40";
   public static final String VCS_IDS = "46b1aab";
   public static final int VERSION_CODE = 2008280311;
   public static final String VERSION_NAME = "1.0.0 (40)";
}
