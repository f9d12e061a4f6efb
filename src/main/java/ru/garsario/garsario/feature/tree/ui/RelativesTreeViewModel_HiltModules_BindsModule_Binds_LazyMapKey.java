/*
 * Stores RelativesTreeViewModel's fully qualified name as the map key, with a typed field that
 * keeps the class referenced.
 */
package ru.garsario.garsario.feature.tree.ui;

public final class RelativesTreeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel";

  @SuppressWarnings("unused")
  static RelativesTreeViewModel keepFieldType = null;
}
