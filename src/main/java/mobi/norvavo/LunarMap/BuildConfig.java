package mobi.norvavo.LunarMap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.norvavo.LunarMap.Lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 14500;
  public static final String VERSION_NAME = "1.45-lite";
}
