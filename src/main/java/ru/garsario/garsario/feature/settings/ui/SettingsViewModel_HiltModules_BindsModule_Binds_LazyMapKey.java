/*
 * Holds SettingsViewModel's full class name as the text key for its binds map entry.
 */
package ru.garsario.garsario.feature.settings.ui;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.settings.ui.SettingsViewModel";
}
