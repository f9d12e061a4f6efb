/*
 * Gives the key module's class-name map key as a string, and a typed field that keeps
 * FormalTreeViewModel referenced.
 */
package ru.garsario.garsario.feature.tree.formal.ui;

public final class FormalTreeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel";

  @SuppressWarnings("unused")
  static FormalTreeViewModel keepFieldType = null;
}
