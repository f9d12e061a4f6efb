/*
 * Produces IncomingCallStore objects that need only a Context, fetched from the provider anew on
 * each get call.
 */
package ru.garsario.garsario.feature.calls.incoming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IncomingCallStore_Factory implements Factory<IncomingCallStore> {
  private final Provider<Context> contextProvider;

  private IncomingCallStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IncomingCallStore get() {
    return newInstance(contextProvider.get());
  }

  public static IncomingCallStore_Factory create(Provider<Context> contextProvider) {
    return new IncomingCallStore_Factory(contextProvider);
  }

  /**
   * Builds a store from an already resolved Context and skips the provider; create instead keeps
   * the provider for repeated get calls.
   */
  public static IncomingCallStore newInstance(Context context) {
    return new IncomingCallStore(context);
  }
}
