/*
 * Keeps FamilySettingsViewModel's fully qualified name as the map key string, with a typed field
 * that holds the class referenced.
 */
package ru.garsario.garsario.feature.tree.ui;

public final class FamilySettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel";

  @SuppressWarnings("unused")
  static FamilySettingsViewModel keepFieldType = null;
}
