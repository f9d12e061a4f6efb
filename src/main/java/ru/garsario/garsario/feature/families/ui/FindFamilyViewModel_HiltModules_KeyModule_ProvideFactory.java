/*
 * Wraps KeyModule.provide in a Dagger Factory, so get() returns its value true boxed as a Boolean.
 * No state is kept, so one shared instance serves every caller.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.Factory;

public final class FindFamilyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FindFamilyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FindFamilyViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder creates the single instance only when create() first reads it.
   */
  private static final class InstanceHolder {
    static final FindFamilyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FindFamilyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
