package ru.garsario.garsario.feature.profile.ui;

/**
 * Keeps the class name used as the lazy class key for {@link ProfileViewModel}.
 */
public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The field type ties this name holder to the class it names.
   */
  static ProfileViewModel keepFieldType;

  /**
   * Must spell the fully qualified class name exactly, since it is the map key.
   */
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.ProfileViewModel";
}
