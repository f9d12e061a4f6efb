/*
 * Exposes the KeyModule value as a Factory of Boolean whose get always returns true. create
 * returns one shared instance, which the nested InstanceHolder class builds lazily on first
 * access.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;

public final class CallScreenViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallScreenViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallScreenViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallScreenViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallScreenViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
