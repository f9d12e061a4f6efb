/*
 * Holds EmailRecoverySettingsViewModel127's fully qualified class name for the key-set map key,
 * plus a static field declared of that type.
 */
package ru.garsario.garsario.feature.profile.ui;

public final class EmailRecoverySettingsViewModel127_HiltModules_KeyModule_Provide_LazyMapKey {
  static EmailRecoverySettingsViewModel127 keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.EmailRecoverySettingsViewModel127";
}
