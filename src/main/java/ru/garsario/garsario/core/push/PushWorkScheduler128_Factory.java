/*
 * Supplies PushWorkScheduler128 objects whose only dependency is an Android Context. get resolves
 * the context provider on each call and newInstance passes it to the constructor, returning a new
 * scheduler every time.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushWorkScheduler128_Factory implements Factory<PushWorkScheduler128> {
  private final Provider<Context> contextProvider;

  private PushWorkScheduler128_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PushWorkScheduler128 get() {
    return newInstance(contextProvider.get());
  }

  public static PushWorkScheduler128_Factory create(Provider<Context> contextProvider) {
    return new PushWorkScheduler128_Factory(contextProvider);
  }

  public static PushWorkScheduler128 newInstance(Context context) {
    return new PushWorkScheduler128(context);
  }
}
