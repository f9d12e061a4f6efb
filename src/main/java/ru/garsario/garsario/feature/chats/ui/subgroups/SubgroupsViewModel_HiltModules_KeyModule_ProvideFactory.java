/*
 * Supplies KeyModule's constant true through a single shared factory. The factory keeps no state,
 * so one instance serves every caller.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups;

import dagger.internal.Factory;

public final class SubgroupsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result to satisfy Factory<Boolean>.
    return provide();
  }

  public static SubgroupsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the same holder instance on every call, created when the holder class is first used.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SubgroupsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SubgroupsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SubgroupsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
