/*
 * Supplies the boolean for the view model's key-set entry by delegating to KeyModule.provide,
 * which returns true. The factory holds no state, so create hands out one shared instance, built
 * lazily on first use through the InstanceHolder class.
 */
package ru.garsario.garsario.feature.moderation.ui;

import dagger.internal.Factory;

public final class AdminModerationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AdminModerationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdminModerationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AdminModerationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdminModerationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
