/*
 * Text key for ContactNameSourceViewModel080's key-set entry. It must equal the binds entry's
 * class-name string.
 */
package ru.garsario.garsario.feature.settings.ui;

public final class ContactNameSourceViewModel080_HiltModules_KeyModule_Provide_LazyMapKey {
  static ContactNameSourceViewModel080 keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.settings.ui.ContactNameSourceViewModel080";
}
