/*
 * Holds FamilyModerationViewModel's qualified name, the string used as its lazy class key in the
 * ViewModel map.
 */
package ru.garsario.garsario.feature.families.ui;

public final class FamilyModerationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FamilyModerationViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel";
}
