/*
 * Holds RootViewModel's fully qualified class name as the string key for the BindsModule binding,
 * plus a static field of type RootViewModel.
 */
package ru.garsario.garsario.app;

public final class RootViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RootViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.app.RootViewModel";
}
