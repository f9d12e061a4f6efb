/*
 * Provides the key-set marker for LivingTreeViewModel. get and the static provide both forward to
 * KeyModule.provide, and create hands out a single shared factory.
 */
package ru.garsario.garsario.feature.tree.ui;

import dagger.internal.Factory;

public final class LivingTreeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LivingTreeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LivingTreeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * This holder creates the instance lazily on the first create call, and JVM class
     * initialization makes sure it is created only once.
     */
    static final LivingTreeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LivingTreeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
