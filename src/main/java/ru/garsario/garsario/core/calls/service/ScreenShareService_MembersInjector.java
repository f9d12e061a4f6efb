/*
 * Sets the engine field of an existing ScreenShareService to a CallEngine taken from the stored
 * provider. injectMembers delegates to the static injectEngine, which writes the field directly
 * and overwrites any earlier value if injection runs twice.
 */
package ru.garsario.garsario.core.calls.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.engine.CallEngine;

public final class ScreenShareService_MembersInjector implements MembersInjector<ScreenShareService> {
  private final Provider<CallEngine> engineProvider;

  private ScreenShareService_MembersInjector(Provider<CallEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  @Override
  public void injectMembers(ScreenShareService instance) {
    injectEngine(instance, engineProvider.get());
  }

  public static MembersInjector<ScreenShareService> create(Provider<CallEngine> engineProvider) {
    return new ScreenShareService_MembersInjector(engineProvider);
  }

  public static void injectEngine(ScreenShareService instance, CallEngine engine) {
    instance.engine = engine;
  }
}
