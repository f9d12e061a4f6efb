/*
 * Holds the view model's fully qualified class name as the lazy key for the BindsModule map entry.
 */
package ru.garsario.garsario.ui.search;

public final class GlobalSearch093ViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.ui.search.GlobalSearch093ViewModel";

  static GlobalSearch093ViewModel keepFieldType;
}
