package ru.garsario.garsario;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.garsario.garsario";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "site";

  public static final int VERSION_CODE = 283;

  public static final String VERSION_NAME = "1.31.0";

  public static final String DISTRIBUTION = "site";

  public static final boolean SELF_UPDATE = true;

  public static final boolean DEBUG_SESSION = false;

}
