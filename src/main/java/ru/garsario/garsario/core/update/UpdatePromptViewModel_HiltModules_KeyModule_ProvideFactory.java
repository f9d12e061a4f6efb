/*
 * Exposes KeyModule.provide() as a Dagger factory of Boolean. get() returns that method's value,
 * and create() hands back the one shared instance.
 */
package ru.garsario.garsario.core.update;

import dagger.internal.Factory;

public final class UpdatePromptViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UpdatePromptViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Always true, so the entry only marks the key as present.
   */
  public static boolean provide() {
    return UpdatePromptViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final UpdatePromptViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UpdatePromptViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
