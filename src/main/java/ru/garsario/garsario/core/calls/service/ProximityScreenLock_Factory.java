/*
 * Supplies ProximityScreenLock through Dagger's Factory; its only dependency is a Context, taken
 * from the stored provider on each get and passed to newInstance, so repeated get calls yield
 * separate ProximityScreenLock objects.
 */
package ru.garsario.garsario.core.calls.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProximityScreenLock_Factory implements Factory<ProximityScreenLock> {
  private final Provider<Context> contextProvider;

  private ProximityScreenLock_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProximityScreenLock get() {
    return newInstance(contextProvider.get());
  }

  public static ProximityScreenLock_Factory create(Provider<Context> contextProvider) {
    return new ProximityScreenLock_Factory(contextProvider);
  }

  public static ProximityScreenLock newInstance(Context context) {
    return new ProximityScreenLock(context);
  }
}
