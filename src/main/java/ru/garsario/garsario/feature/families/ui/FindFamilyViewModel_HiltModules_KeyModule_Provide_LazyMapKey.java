/*
 * Pairs the lazy map key's class name as a string with a static field typed to that class.
 */
package ru.garsario.garsario.feature.families.ui;

public final class FindFamilyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FindFamilyViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.families.ui.FindFamilyViewModel";
}
