/*
 * Holds the class-name string that keys the KeyModule entry for ContactsViewModel.
 */
package ru.garsario.garsario.feature.contacts.ui;

public final class ContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ContactsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.contacts.ui.ContactsViewModel";
}
