/*
 * Supplies the key-set boolean for NotificationsSettingsViewModel by delegating to
 * KeyModule.provide, which returns true. Because the factory holds no state, create returns one
 * shared instance, created lazily through the InstanceHolder class.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;

public final class NotificationsSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NotificationsSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NotificationsSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final NotificationsSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NotificationsSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
