/*
 * Supplies the key-set boolean for EmailRecoverySettingsViewModel127 by delegating to
 * KeyModule.provide, which returns true. The factory is stateless, so create returns one shared
 * instance that the InstanceHolder class builds lazily the first time it is used.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;

public final class EmailRecoverySettingsViewModel127_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EmailRecoverySettingsViewModel127_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EmailRecoverySettingsViewModel127_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EmailRecoverySettingsViewModel127_HiltModules_KeyModule_ProvideFactory INSTANCE = new EmailRecoverySettingsViewModel127_HiltModules_KeyModule_ProvideFactory();
  }
}
