/*
 * Returns the constant true for AdminReportsViewModel's key-set entry through a single shared
 * factory instance.
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;

public final class AdminReportsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AdminReportsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every caller gets the same instance, which is built when InstanceHolder is first loaded.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdminReportsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AdminReportsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdminReportsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
