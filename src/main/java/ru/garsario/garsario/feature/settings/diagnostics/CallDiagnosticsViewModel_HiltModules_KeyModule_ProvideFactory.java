/*
 * Supplies CallDiagnosticsViewModel's key-set value through one shared factory. Its get() boxes
 * KeyModule.provide(), which returns true.
 */
package ru.garsario.garsario.feature.settings.diagnostics;

import dagger.internal.Factory;

public final class CallDiagnosticsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallDiagnosticsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallDiagnosticsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built lazily on the first create() call, and class initialisation
   * guards it across threads.
   */
  private static final class InstanceHolder {
    static final CallDiagnosticsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallDiagnosticsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
