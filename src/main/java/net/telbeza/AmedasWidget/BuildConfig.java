package net.telbeza.AmedasWidget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.telbeza.AmedasWidget";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 259;
  public static final String VERSION_NAME = "2.94";
}
