/*
 * Names ShellViewModel by its qualified class name for the BindsModule map key.
 */
package ru.garsario.garsario.feature.shell;

public final class ShellViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ShellViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.shell.ShellViewModel";
}
