/*
 * Holds PrivacySettingsViewModel's fully qualified class name for the lazy class key, with a
 * static field declared of that type.
 */
package ru.garsario.garsario.feature.profile.ui;

public final class PrivacySettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PrivacySettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.PrivacySettingsViewModel";
}
