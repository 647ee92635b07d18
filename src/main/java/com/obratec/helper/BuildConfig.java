package com.obratec.helper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG_DEBUG = false;
  public static final String APPLICATION_ID = "com.cdx.remote.control";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0";
  public static final String baseurl = "https://www.app-host.example";
  public static final boolean isRelease = true;
  public static final String CHANNEL = "1001";
  public static final String FLAVOR = "official";
}
