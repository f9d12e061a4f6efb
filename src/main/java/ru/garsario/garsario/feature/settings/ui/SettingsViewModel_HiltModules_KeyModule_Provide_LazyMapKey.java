/*
 * Text key for SettingsViewModel's key-set entry. It must equal the binds entry's class-name
 * string.
 */
package ru.garsario.garsario.feature.settings.ui;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.settings.ui.SettingsViewModel";
}
