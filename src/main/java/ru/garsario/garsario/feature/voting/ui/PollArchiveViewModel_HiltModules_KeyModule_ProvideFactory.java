/*
 * Dagger factory for the KeyModule marker. create returns one shared instance from a holder class,
 * and get boxes the true from KeyModule.provide.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.Factory;

public final class PollArchiveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PollArchiveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PollArchiveViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is loaded only on the first create call, so the single instance is built lazily
   * without explicit locking.
   */
  private static final class InstanceHolder {
    static final PollArchiveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PollArchiveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
