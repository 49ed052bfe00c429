package com.torlaren.minhang.yuan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.torlaren.minhang.yuan";
  public static final String BUILD_TYPE = "minhangrelease";
  public static final String FLAVOR = "baidu";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "5.1.8.256(2)";
}
