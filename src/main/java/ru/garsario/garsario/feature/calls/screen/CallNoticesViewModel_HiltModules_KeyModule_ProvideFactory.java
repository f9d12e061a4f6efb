/*
 * Exposes the KeyModule value as a Factory of Boolean whose get always returns true. create
 * returns one shared instance, which the nested InstanceHolder class builds lazily on first
 * access.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;

public final class CallNoticesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallNoticesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallNoticesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallNoticesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallNoticesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
