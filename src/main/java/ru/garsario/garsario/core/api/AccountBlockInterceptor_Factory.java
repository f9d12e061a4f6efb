/*
 * Builds AccountBlockInterceptor from a TokenStorage provider and a SessionEvents provider. create
 * is the only way to get a factory, because the constructor is private. get resolves both
 * providers on each call and hands the values to newInstance, which calls the interceptor's
 * constructor.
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
public final class AccountBlockInterceptor_Factory implements Factory<AccountBlockInterceptor> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SessionEvents> sessionProvider;

  private AccountBlockInterceptor_Factory(Provider<TokenStorage> tokensProvider,
      Provider<SessionEvents> sessionProvider) {
    this.tokensProvider = tokensProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public AccountBlockInterceptor get() {
    // Tokens are resolved before session, which matches the constructor's parameter order.
    return newInstance(tokensProvider.get(), sessionProvider.get());
  }

  public static AccountBlockInterceptor_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<SessionEvents> sessionProvider) {
    return new AccountBlockInterceptor_Factory(tokensProvider, sessionProvider);
  }

  public static AccountBlockInterceptor newInstance(TokenStorage tokens, SessionEvents session) {
    return new AccountBlockInterceptor(tokens, session);
  }
}
