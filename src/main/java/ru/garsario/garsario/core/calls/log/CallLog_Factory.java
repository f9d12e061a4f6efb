/*
 * Supplies CallLog instances via Dagger's Factory: create keeps providers for a Context, a
 * CoroutineScope and a CoroutineDispatcher, and get resolves them in that order and passes them to
 * newInstance, which calls the CallLog constructor.
 */
package ru.garsario.garsario.core.calls.log;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class CallLog_Factory implements Factory<CallLog> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private CallLog_Factory(Provider<Context> contextProvider, Provider<CoroutineScope> scopeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public CallLog get() {
    // Each get builds a new CallLog; a caller that needs one shared log must rely on the provider
    // wiring to cache it, because this class does no caching itself.
    return newInstance(contextProvider.get(), scopeProvider.get(), ioProvider.get());
  }

  public static CallLog_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    return new CallLog_Factory(contextProvider, scopeProvider, ioProvider);
  }

  public static CallLog newInstance(Context context, CoroutineScope scope,
      CoroutineDispatcher io) {
    return new CallLog(context, scope, io);
  }
}
