/*
 * Supplies TermsGateViewModel's key-set value through one shared factory. Its get() boxes
 * KeyModule.provide(), which always returns true.
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;

public final class TermsGateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TermsGateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TermsGateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built on the first create() call, and class initialisation guards it
   * across threads.
   */
  private static final class InstanceHolder {
    static final TermsGateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TermsGateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
