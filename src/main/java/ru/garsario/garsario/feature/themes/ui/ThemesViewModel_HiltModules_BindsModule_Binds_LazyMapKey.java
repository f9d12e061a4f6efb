/*
 * Holds the fully qualified ThemesViewModel name, used as the lazy class key for the BindsModule
 * entry.
 */
package ru.garsario.garsario.feature.themes.ui;

public final class ThemesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ThemesViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.themes.ui.ThemesViewModel";
}
