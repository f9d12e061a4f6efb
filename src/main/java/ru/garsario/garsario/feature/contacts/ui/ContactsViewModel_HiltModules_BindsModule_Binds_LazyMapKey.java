/*
 * Holds the class-name string that keys the BindsModule map entry for ContactsViewModel.
 */
package ru.garsario.garsario.feature.contacts.ui;

public final class ContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ContactsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.contacts.ui.ContactsViewModel";
}
