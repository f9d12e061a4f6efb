/*
 * Provides PushSessionHook objects for Dagger from a context, IncomingCalls and
 * PushWorkJournal128. get passes IncomingCalls as a DoubleCheck.lazy wrapper, so it is built only
 * when the hook first reads it. The context and the journal are resolved immediately.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.calls.incoming.IncomingCalls;

public final class PushSessionHook_Factory implements Factory<PushSessionHook> {
  private final Provider<Context> contextProvider;

  private final Provider<IncomingCalls> incomingProvider;

  /**
   * Holds the PushWorkJournal128 provider. newInstance passes its value to the constructor as
   * pending128.
   */
  private final Provider<PushWorkJournal128> pending128Provider;

  private PushSessionHook_Factory(Provider<Context> contextProvider,
      Provider<IncomingCalls> incomingProvider,
      Provider<PushWorkJournal128> pending128Provider) {
    this.contextProvider = contextProvider;
    this.incomingProvider = incomingProvider;
    this.pending128Provider = pending128Provider;
  }

  @Override
  public PushSessionHook get() {
    return newInstance(contextProvider.get(), DoubleCheck.lazy(incomingProvider), pending128Provider.get());
  }

  public static PushSessionHook_Factory create(Provider<Context> contextProvider,
      Provider<IncomingCalls> incomingProvider,
      Provider<PushWorkJournal128> pending128Provider) {
    return new PushSessionHook_Factory(contextProvider, incomingProvider, pending128Provider);
  }

  /**
   * Takes the Lazy directly, so callers control when IncomingCalls gets created.
   */
  public static PushSessionHook newInstance(Context context, Lazy<IncomingCalls> incoming,
      PushWorkJournal128 pending128) {
    return new PushSessionHook(context, incoming, pending128);
  }
}
