/*
 * Holds the same ThemesViewModel name for the KeyModule entry, so both map keys agree.
 */
package ru.garsario.garsario.feature.themes.ui;

public final class ThemesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ThemesViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.themes.ui.ThemesViewModel";
}
