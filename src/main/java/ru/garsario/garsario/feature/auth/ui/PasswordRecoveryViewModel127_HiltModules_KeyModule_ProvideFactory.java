/*
 * Exposes KeyModule's constant true as a Factory of Boolean, with get() and provide() both
 * forwarding to KeyModule.provide().
 */
package ru.garsario.garsario.feature.auth.ui;

import dagger.internal.Factory;

public final class PasswordRecoveryViewModel127_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PasswordRecoveryViewModel127_HiltModules_KeyModule_ProvideFactory create() {
    // create hands out one shared factory instead of allocating a new one per call.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PasswordRecoveryViewModel127_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM creates INSTANCE once, when the holder class is first touched by create.
   */
  private static final class InstanceHolder {
    static final PasswordRecoveryViewModel127_HiltModules_KeyModule_ProvideFactory INSTANCE = new PasswordRecoveryViewModel127_HiltModules_KeyModule_ProvideFactory();
  }
}
