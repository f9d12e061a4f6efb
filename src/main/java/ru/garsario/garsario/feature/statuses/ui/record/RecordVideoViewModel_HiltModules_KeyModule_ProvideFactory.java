/*
 * Gives Dagger the KeyModule's marker boolean through one shared, stateless factory instance;
 * get() and provide() both pass the call through to KeyModule.provide().
 */
package ru.garsario.garsario.feature.statuses.ui.record;

import dagger.internal.Factory;

public final class RecordVideoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordVideoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class delays creating the instance until create() first runs. Java class
    // initialization then makes sure it is created exactly once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordVideoViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RecordVideoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordVideoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
