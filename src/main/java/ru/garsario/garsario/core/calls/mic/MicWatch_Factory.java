/*
 * Supplies MicWatch instances via Dagger's Factory, in the same shape as the CallLog factory:
 * providers for a Context, a CoroutineScope and a CoroutineDispatcher are stored by create,
 * resolved by get and handed to newInstance for the MicWatch constructor.
 */
package ru.garsario.garsario.core.calls.mic;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class MicWatch_Factory implements Factory<MicWatch> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private MicWatch_Factory(Provider<Context> contextProvider, Provider<CoroutineScope> scopeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public MicWatch get() {
    // No caching happens here: each call resolves the three providers and constructs a new
    // MicWatch.
    return newInstance(contextProvider.get(), scopeProvider.get(), ioProvider.get());
  }

  public static MicWatch_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    return new MicWatch_Factory(contextProvider, scopeProvider, ioProvider);
  }

  public static MicWatch newInstance(Context context, CoroutineScope scope, CoroutineDispatcher io) {
    return new MicWatch(context, scope, io);
  }
}
