/*
 * Creates a CallScreenPresence around a CallEngine. create stores the engine provider, and each
 * get resolves it and passes it to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.engine.CallEngine;

public final class CallScreenPresence_Factory implements Factory<CallScreenPresence> {
  private final Provider<CallEngine> engineProvider;

  private CallScreenPresence_Factory(Provider<CallEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  @Override
  public CallScreenPresence get() {
    // A new CallScreenPresence is built on every get, even when the provider returns the same
    // CallEngine each time.
    return newInstance(engineProvider.get());
  }

  public static CallScreenPresence_Factory create(Provider<CallEngine> engineProvider) {
    return new CallScreenPresence_Factory(engineProvider);
  }

  public static CallScreenPresence newInstance(CallEngine engine) {
    return new CallScreenPresence(engine);
  }
}
