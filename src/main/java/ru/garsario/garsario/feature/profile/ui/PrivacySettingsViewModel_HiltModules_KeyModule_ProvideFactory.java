/*
 * Supplies the key-set boolean for PrivacySettingsViewModel by delegating to KeyModule.provide,
 * which returns true. The factory has no state, so create hands out one shared instance, built
 * lazily by the InstanceHolder class on first use.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;

public final class PrivacySettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PrivacySettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrivacySettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PrivacySettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrivacySettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
