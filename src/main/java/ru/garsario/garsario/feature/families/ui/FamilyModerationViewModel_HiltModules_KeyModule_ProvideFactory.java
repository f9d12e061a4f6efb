/*
 * Turns FamilyModerationViewModel's KeyModule.provide() into a Factory<Boolean>, so get() and
 * provide() both return true for its key-set entry.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.Factory;

public final class FamilyModerationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FamilyModerationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Shares one instance that the holder class builds lazily, since the factory has no fields.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FamilyModerationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final FamilyModerationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FamilyModerationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
