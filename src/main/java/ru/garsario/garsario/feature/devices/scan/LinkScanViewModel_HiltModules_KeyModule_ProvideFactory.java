/*
 * Supplies the constant true key-set entry for LinkScanViewModel. create returns a single instance
 * from a nested holder class, created on first use.
 */
package ru.garsario.garsario.feature.devices.scan;

import dagger.internal.Factory;

public final class LinkScanViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LinkScanViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Reads the value from KeyModule, so this factory always returns what the module declares.
    return LinkScanViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final LinkScanViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LinkScanViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
