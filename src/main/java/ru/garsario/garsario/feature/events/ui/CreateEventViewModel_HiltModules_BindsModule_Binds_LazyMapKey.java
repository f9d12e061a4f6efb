/*
 * Holds CreateEventViewModel's fully qualified name as the string for the binds method's lazy
 * class key.
 */
package ru.garsario.garsario.feature.events.ui;

public final class CreateEventViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CreateEventViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.events.ui.CreateEventViewModel";
}
