/*
 * Creates CallNotices from an Android Context. get resolves the Context from the stored provider
 * on each call, and newInstance invokes the constructor.
 */
package ru.garsario.garsario.feature.calls.screen;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallNotices_Factory implements Factory<CallNotices> {
  private final Provider<Context> contextProvider;

  private CallNotices_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallNotices get() {
    return newInstance(contextProvider.get());
  }

  public static CallNotices_Factory create(Provider<Context> contextProvider) {
    return new CallNotices_Factory(contextProvider);
  }

  /**
   * Static so a caller already holding a Context can build CallNotices without a provider.
   */
  public static CallNotices newInstance(Context context) {
    return new CallNotices(context);
  }
}
