/*
 * Records FamilyDetailViewModel's qualified class name as the key string for its key-set entry.
 */
package ru.garsario.garsario.feature.families.ui;

public final class FamilyDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FamilyDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.families.ui.FamilyDetailViewModel";
}
