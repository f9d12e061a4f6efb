/*
 * Supplies the key module's true marker as a Dagger factory. create() returns one shared instance
 * held in a lazily initialised holder class, and get() boxes the result of the static provide().
 */
package ru.garsario.garsario.feature.devices.ui;

import dagger.internal.Factory;

public final class LinkedDevicesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LinkedDevicesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LinkedDevicesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final LinkedDevicesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LinkedDevicesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
