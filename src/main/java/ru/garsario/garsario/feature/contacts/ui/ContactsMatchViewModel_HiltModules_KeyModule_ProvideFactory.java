/*
 * Supplies the constant true key-set entry for ContactsMatchViewModel. create returns one shared
 * instance that lives in a nested holder class, so it is built only the first time create runs.
 */
package ru.garsario.garsario.feature.contacts.ui;

import dagger.internal.Factory;

public final class ContactsMatchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive result is autoboxed to fit Factory<Boolean>.
    return provide();
  }

  public static ContactsMatchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Reads the value from KeyModule, so this factory always returns what the module declares.
    return ContactsMatchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ContactsMatchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContactsMatchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
