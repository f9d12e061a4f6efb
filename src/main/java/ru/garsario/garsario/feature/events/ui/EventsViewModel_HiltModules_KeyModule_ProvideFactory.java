/*
 * Supplies the Boolean key-set entry for EventsViewModel by forwarding every call to
 * EventsViewModel_HiltModules.KeyModule.provide().
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.Factory;

public final class EventsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EventsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory has no state, so one shared instance is created when the holder class is first
    // loaded and then reused.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EventsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EventsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EventsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
