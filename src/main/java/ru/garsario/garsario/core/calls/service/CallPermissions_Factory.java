/*
 * Supplies CallPermissions through Dagger's Factory, with a single Context provider that is read
 * on each get and passed to newInstance, which builds a new CallPermissions every time.
 */
package ru.garsario.garsario.core.calls.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallPermissions_Factory implements Factory<CallPermissions> {
  private final Provider<Context> contextProvider;

  private CallPermissions_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallPermissions get() {
    return newInstance(contextProvider.get());
  }

  /**
   * The constructor is private, so create is the only way to obtain this factory.
   */
  public static CallPermissions_Factory create(Provider<Context> contextProvider) {
    return new CallPermissions_Factory(contextProvider);
  }

  public static CallPermissions newInstance(Context context) {
    return new CallPermissions(context);
  }
}
