/*
 * Holds the class-name string that keys the KeyModule entry for ContactsMatchViewModel.
 */
package ru.garsario.garsario.feature.contacts.ui;

public final class ContactsMatchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ContactsMatchViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel";
}
