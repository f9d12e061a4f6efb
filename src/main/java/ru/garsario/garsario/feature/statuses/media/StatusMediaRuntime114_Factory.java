/*
 * Builds a StatusMediaRuntime114 from a Context, a TokenStorage and an OkHttpClient. create
 * captures the three providers, and each get reads them in that order. The results go to
 * newInstance, which calls the constructor. Every get yields a new object, and whether the inputs
 * are shared is decided by the providers.
 */
package ru.garsario.garsario.feature.statuses.media;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;

public final class StatusMediaRuntime114_Factory implements Factory<StatusMediaRuntime114> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStorage> tokensProvider;

  /**
   * Supplies the OkHttpClient passed as the constructor's bare argument.
   */
  private final Provider<OkHttpClient> bareProvider;

  private StatusMediaRuntime114_Factory(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<OkHttpClient> bareProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
    this.bareProvider = bareProvider;
  }

  @Override
  public StatusMediaRuntime114 get() {
    return newInstance(contextProvider.get(), tokensProvider.get(), bareProvider.get());
  }

  public static StatusMediaRuntime114_Factory create(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<OkHttpClient> bareProvider) {
    return new StatusMediaRuntime114_Factory(contextProvider, tokensProvider, bareProvider);
  }

  public static StatusMediaRuntime114 newInstance(Context context, TokenStorage tokens,
      OkHttpClient bare) {
    return new StatusMediaRuntime114(context, tokens, bare);
  }
}
