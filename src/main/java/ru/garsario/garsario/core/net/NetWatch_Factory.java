/*
 * Builds NetWatch from a Context. create stores the provider, and get resolves the Context and
 * constructs a new NetWatch through newInstance.
 */
package ru.garsario.garsario.core.net;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NetWatch_Factory implements Factory<NetWatch> {
  private final Provider<Context> contextProvider;

  private NetWatch_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NetWatch get() {
    // No instance is cached, so each get yields a separate NetWatch.
    return newInstance(contextProvider.get());
  }

  public static NetWatch_Factory create(Provider<Context> contextProvider) {
    return new NetWatch_Factory(contextProvider);
  }

  public static NetWatch newInstance(Context context) {
    return new NetWatch(context);
  }
}
