package com.example.cipher_android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.cipher_android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2013;
  public static final String VERSION_NAME = "2.0.1.3";
}
