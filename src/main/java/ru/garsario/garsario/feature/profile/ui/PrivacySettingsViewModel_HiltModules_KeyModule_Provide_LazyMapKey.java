package ru.garsario.garsario.feature.profile.ui;

/**
 * Keeps the class name used as the lazy class key for {@link PrivacySettingsViewModel}.
 */
public final class PrivacySettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PrivacySettingsViewModel keepFieldType;

  /**
   * Must spell the fully qualified class name exactly, since it is the map key.
   */
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.PrivacySettingsViewModel";
}
