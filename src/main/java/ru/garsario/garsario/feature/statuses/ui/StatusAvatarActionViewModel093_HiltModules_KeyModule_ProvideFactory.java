/*
 * Exposes KeyModule.provide as a Factory<Boolean>, where get returns the boxed true. create hands
 * out one shared instance held in InstanceHolder, which is built on first access.
 */
package ru.garsario.garsario.feature.statuses.ui;

import dagger.internal.Factory;

public final class StatusAvatarActionViewModel093_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StatusAvatarActionViewModel093_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StatusAvatarActionViewModel093_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StatusAvatarActionViewModel093_HiltModules_KeyModule_ProvideFactory INSTANCE = new StatusAvatarActionViewModel093_HiltModules_KeyModule_ProvideFactory();
  }
}
