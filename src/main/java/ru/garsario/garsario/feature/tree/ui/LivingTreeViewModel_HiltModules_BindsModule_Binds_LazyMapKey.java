/*
 * Holds LivingTreeViewModel's class name as the map key string, plus a typed field referencing the
 * class.
 */
package ru.garsario.garsario.feature.tree.ui;

public final class LivingTreeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel";

  @SuppressWarnings("unused")
  static LivingTreeViewModel keepFieldType = null;
}
