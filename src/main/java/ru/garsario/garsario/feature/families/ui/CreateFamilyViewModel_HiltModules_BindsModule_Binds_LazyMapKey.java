/*
 * Gives the class-name string that keys CreateFamilyViewModel's entry in the bound ViewModel map.
 */
package ru.garsario.garsario.feature.families.ui;

public final class CreateFamilyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CreateFamilyViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel";
}
