/*
 * Produces IncomingCallRinger objects from a single Context provider; each get asks that provider
 * for a Context and passes it to the constructor.
 */
package ru.garsario.garsario.feature.calls.incoming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IncomingCallRinger_Factory implements Factory<IncomingCallRinger> {
  private final Provider<Context> contextProvider;

  private IncomingCallRinger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IncomingCallRinger get() {
    return newInstance(contextProvider.get());
  }

  /**
   * The only way to obtain a factory, since the constructor is private.
   */
  public static IncomingCallRinger_Factory create(Provider<Context> contextProvider) {
    return new IncomingCallRinger_Factory(contextProvider);
  }

  public static IncomingCallRinger newInstance(Context context) {
    return new IncomingCallRinger(context);
  }
}
