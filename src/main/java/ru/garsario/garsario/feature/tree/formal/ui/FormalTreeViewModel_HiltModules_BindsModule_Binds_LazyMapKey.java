/*
 * Stores the view model's class name as the string map key, with a typed field that keeps the
 * class referenced.
 */
package ru.garsario.garsario.feature.tree.formal.ui;

public final class FormalTreeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel";

  @SuppressWarnings("unused")
  static FormalTreeViewModel keepFieldType = null;
}
