/*
 * Supplies CallServiceController through Dagger's Factory: create stores a Context provider, and
 * each get resolves it and passes it to newInstance, which builds a new CallServiceController per
 * call with no caching.
 */
package ru.garsario.garsario.core.calls.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallServiceController_Factory implements Factory<CallServiceController> {
  private final Provider<Context> contextProvider;

  private CallServiceController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallServiceController get() {
    return newInstance(contextProvider.get());
  }

  public static CallServiceController_Factory create(Provider<Context> contextProvider) {
    return new CallServiceController_Factory(contextProvider);
  }

  /**
   * Takes the Context directly, for callers that already hold one.
   */
  public static CallServiceController newInstance(Context context) {
    return new CallServiceController(context);
  }
}
