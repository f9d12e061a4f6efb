/*
 * Builds InternetWatch111 from a Context. create wraps the Context provider, and each get resolves
 * it and constructs a new InternetWatch111 through newInstance.
 */
package ru.garsario.garsario.core.net;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InternetWatch111_Factory implements Factory<InternetWatch111> {
  private final Provider<Context> contextProvider;

  private InternetWatch111_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InternetWatch111 get() {
    return newInstance(contextProvider.get());
  }

  public static InternetWatch111_Factory create(Provider<Context> contextProvider) {
    return new InternetWatch111_Factory(contextProvider);
  }

  /**
   * newInstance is a plain constructor call, so it can also be used directly when a Context is
   * already at hand.
   */
  public static InternetWatch111 newInstance(Context context) {
    return new InternetWatch111(context);
  }
}
