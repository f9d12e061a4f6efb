/*
 * Exposes the key module's true marker as a Dagger factory. create() returns one shared instance
 * from a lazily loaded holder, and get() boxes provide().
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.Factory;

public final class EventsArchiveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EventsArchiveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EventsArchiveViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EventsArchiveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EventsArchiveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
