package com.hihonor.printassistant;

/*
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hihonor.printassistant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appOutDeviceLite";
  public static final int VERSION_CODE = 160100314;
  public static final String VERSION_NAME = "16.1.0.314";
  /**
   * 版本类型标识
   */
  public static final String FLAVOR_version = "appOutDevice";
  public static final String FLAVOR_mode = "lite";
  /**
  *   HnLog 日志级别
  */
  public static final int HN_LOG_LEVEL = 1;

  public static final boolean DEV_MODE = false;

  /**
  *   打包年份
  */
  public static final int YEAR_OF_BUILD_TIME = 2025;
}
