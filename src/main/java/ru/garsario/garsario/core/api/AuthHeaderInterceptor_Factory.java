/*
 * Builds AuthHeaderInterceptor from one TokenStorage provider. get asks the provider for a value
 * on each call and passes it to newInstance, which calls the constructor. The factory itself holds
 * nothing but that provider.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AuthHeaderInterceptor_Factory implements Factory<AuthHeaderInterceptor> {
  private final Provider<TokenStorage> tokensProvider;

  private AuthHeaderInterceptor_Factory(Provider<TokenStorage> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public AuthHeaderInterceptor get() {
    // How many interceptors share one TokenStorage depends on how tokensProvider is scoped.
    return newInstance(tokensProvider.get());
  }

  public static AuthHeaderInterceptor_Factory create(Provider<TokenStorage> tokensProvider) {
    return new AuthHeaderInterceptor_Factory(tokensProvider);
  }

  public static AuthHeaderInterceptor newInstance(TokenStorage tokens) {
    return new AuthHeaderInterceptor(tokens);
  }
}
