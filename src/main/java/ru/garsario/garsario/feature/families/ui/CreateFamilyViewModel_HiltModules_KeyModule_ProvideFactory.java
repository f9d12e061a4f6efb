/*
 * Exposes KeyModule.provide() as a stateless Factory<Boolean>, so every call returns true for
 * CreateFamilyViewModel's key-set entry.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.Factory;

public final class CreateFamilyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreateFamilyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // One shared instance is built on first use through the holder class, because the factory has
    // no fields.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CreateFamilyViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CreateFamilyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateFamilyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
