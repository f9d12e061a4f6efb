/*
 * Exposes the KeyModule value as a Factory of Boolean whose get always returns true. create hands
 * out one shared instance, which the nested InstanceHolder class builds lazily the first time it
 * is accessed, so no synchronization code is needed here.
 */
package ru.garsario.garsario.feature.calls.log;

import dagger.internal.Factory;

public final class CallsLogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallsLogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallsLogViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallsLogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallsLogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
