/*
 * Wraps KeyModule.provide as a Factory<Boolean> whose get returns the boxed true. create returns
 * one shared instance, built by the InstanceHolder class on first access.
 */
package ru.garsario.garsario.feature.statuses.ui;

import dagger.internal.Factory;

public final class StatusesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StatusesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StatusesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StatusesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StatusesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
