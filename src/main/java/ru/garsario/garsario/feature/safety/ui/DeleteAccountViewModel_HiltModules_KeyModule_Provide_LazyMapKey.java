/*
 * Names DeleteAccountViewModel as a string for the key-module entry, and the typed field keeps a
 * reference to the class.
 */
package ru.garsario.garsario.feature.safety.ui;

public final class DeleteAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DeleteAccountViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.safety.ui.DeleteAccountViewModel";
}
