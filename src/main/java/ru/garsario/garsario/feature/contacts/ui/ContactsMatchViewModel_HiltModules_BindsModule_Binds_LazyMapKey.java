/*
 * Holds the class-name string that keys the BindsModule map entry for ContactsMatchViewModel.
 */
package ru.garsario.garsario.feature.contacts.ui;

public final class ContactsMatchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ContactsMatchViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel";
}
