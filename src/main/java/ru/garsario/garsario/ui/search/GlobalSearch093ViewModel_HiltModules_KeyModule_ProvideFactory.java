/*
 * Supplies the KeyModule's constant true through one shared factory. create returns the single
 * instance in InstanceHolder, which is built when the holder class first loads. get then delegates
 * to provide, which calls KeyModule.provide.
 */
package ru.garsario.garsario.ui.search;

import dagger.internal.Factory;

public final class GlobalSearch093ViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GlobalSearch093ViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GlobalSearch093ViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GlobalSearch093ViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GlobalSearch093ViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
