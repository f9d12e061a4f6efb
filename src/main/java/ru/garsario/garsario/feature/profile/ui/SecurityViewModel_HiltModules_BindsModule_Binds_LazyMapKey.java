package ru.garsario.garsario.feature.profile.ui;

/**
 * Keeps the class name used as the lazy class key for {@link SecurityViewModel}.
 */
public final class SecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SecurityViewModel keepFieldType;

  /**
   * Must spell the fully qualified class name exactly, since it is the map key.
   */
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.SecurityViewModel";
}
