/*
 * Keeps LivingTreeViewModel's class name as the key module's map key, plus a typed field
 * referencing the class.
 */
package ru.garsario.garsario.feature.tree.ui;

public final class LivingTreeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel";

  @SuppressWarnings("unused")
  static LivingTreeViewModel keepFieldType = null;
}
