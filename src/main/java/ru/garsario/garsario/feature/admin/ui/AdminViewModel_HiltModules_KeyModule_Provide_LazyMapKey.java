/*
 * Supplies the AdminViewModel class name as the string key for its key-set entry.
 */
package ru.garsario.garsario.feature.admin.ui;

public final class AdminViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AdminViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.admin.ui.AdminViewModel";
}
