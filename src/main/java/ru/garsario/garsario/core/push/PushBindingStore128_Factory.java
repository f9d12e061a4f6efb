/*
 * Builds PushBindingStore128 from a Context and TokenStorage. create captures both providers, and
 * get resolves them and constructs a new store through newInstance.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;

public final class PushBindingStore128_Factory implements Factory<PushBindingStore128> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStorage> tokensProvider;

  private PushBindingStore128_Factory(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public PushBindingStore128 get() {
    // Every get creates a new store object. Any state that should be shared has to live behind the
    // Context or the TokenStorage, since nothing is kept in this factory.
    return newInstance(contextProvider.get(), tokensProvider.get());
  }

  public static PushBindingStore128_Factory create(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider) {
    return new PushBindingStore128_Factory(contextProvider, tokensProvider);
  }

  /**
   * This is the direct path when a Context and token storage already exist, and it bypasses
   * providers.
   */
  public static PushBindingStore128 newInstance(Context context, TokenStorage tokens) {
    return new PushBindingStore128(context, tokens);
  }
}
