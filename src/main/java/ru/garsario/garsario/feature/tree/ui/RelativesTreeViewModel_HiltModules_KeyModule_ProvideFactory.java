/*
 * Returns the key-set marker for RelativesTreeViewModel. get and the static provide both call
 * KeyModule.provide, and create returns one shared factory every time.
 */
package ru.garsario.garsario.feature.tree.ui;

import dagger.internal.Factory;

public final class RelativesTreeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RelativesTreeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RelativesTreeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder defers creating the shared instance until create first runs, and JVM class
     * initialization builds it exactly once.
     */
    static final RelativesTreeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RelativesTreeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
