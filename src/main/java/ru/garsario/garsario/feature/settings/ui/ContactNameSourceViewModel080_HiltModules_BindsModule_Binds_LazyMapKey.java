/*
 * Holds ContactNameSourceViewModel080's full class name as the text key for its binds map entry.
 */
package ru.garsario.garsario.feature.settings.ui;

public final class ContactNameSourceViewModel080_HiltModules_BindsModule_Binds_LazyMapKey {
  static ContactNameSourceViewModel080 keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.settings.ui.ContactNameSourceViewModel080";
}
