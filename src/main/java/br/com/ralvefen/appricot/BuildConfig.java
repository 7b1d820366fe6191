package br.com.ralvefen.appricot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.ralvefen.momogelato";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "momogelato";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "4.1.6";
}
