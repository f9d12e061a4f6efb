/*
 * Gives BindsModule's lazy map key for AuthViewModel as a string, while the unused field keeps
 * that type referenced.
 */
package ru.garsario.garsario.feature.auth.ui;

public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.auth.ui.AuthViewModel";
}
