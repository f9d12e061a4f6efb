/*
 * Gives the key module's map key as FamilySettingsViewModel's class name, plus a typed field that
 * keeps the class referenced.
 */
package ru.garsario.garsario.feature.tree.ui;

public final class FamilySettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel";

  @SuppressWarnings("unused")
  static FamilySettingsViewModel keepFieldType = null;
}
