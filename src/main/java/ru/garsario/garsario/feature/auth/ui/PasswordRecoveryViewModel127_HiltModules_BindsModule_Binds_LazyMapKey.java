/*
 * Gives BindsModule's lazy map key for PasswordRecoveryViewModel127 as a string, and the unused
 * field keeps that type referenced.
 */
package ru.garsario.garsario.feature.auth.ui;

public final class PasswordRecoveryViewModel127_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  static PasswordRecoveryViewModel127 keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.auth.ui.PasswordRecoveryViewModel127";
}
