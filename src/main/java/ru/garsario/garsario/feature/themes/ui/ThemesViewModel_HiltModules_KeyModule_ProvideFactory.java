/*
 * Gives Dagger the ThemesViewModel key-set marker through one shared, stateless factory that
 * passes calls through to KeyModule.provide().
 */
package ru.garsario.garsario.feature.themes.ui;

import dagger.internal.Factory;

public final class ThemesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ThemesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The instance is created lazily, exactly once, when the holder class is first initialized.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ThemesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ThemesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ThemesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
