/*
 * Names ShellViewModel by its qualified class name for the KeyModule map key.
 */
package ru.garsario.garsario.feature.shell;

public final class ShellViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ShellViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.shell.ShellViewModel";
}
