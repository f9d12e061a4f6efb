/*
 * Builds AuthRepository instances by pulling an AuthApi, a TokenStorage, SessionEvents, a set of
 * SessionHooks and a CoroutineScope from providers and passing them to the repository constructor.
 * create stores the five providers once. Each get() asks every provider for a value and hands the
 * results to newInstance. newInstance can also be called directly when the dependencies are
 * already in hand. Whether repeated get() calls yield one shared repository depends on the
 * providers passed in, not on this class.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.SessionEvents;
import ru.garsario.garsario.core.api.TokenStorage;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<AuthApi> apiProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SessionEvents> sessionProvider;

  /**
   * The hooks arrive as one Set, so the repository receives every SessionHooks contribution
   * together, and an empty set is passed on unchanged.
   */
  private final Provider<Set<SessionHooks>> hooksProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private AuthRepository_Factory(Provider<AuthApi> apiProvider,
      Provider<TokenStorage> tokensProvider, Provider<SessionEvents> sessionProvider,
      Provider<Set<SessionHooks>> hooksProvider, Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.sessionProvider = sessionProvider;
    this.hooksProvider = hooksProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public AuthRepository get() {
    // Providers are queried in constructor-argument order, api first and scope last. A change to
    // AuthRepository's parameters must be mirrored here and in newInstance.
    return newInstance(apiProvider.get(), tokensProvider.get(), sessionProvider.get(), hooksProvider.get(), scopeProvider.get());
  }

  public static AuthRepository_Factory create(Provider<AuthApi> apiProvider,
      Provider<TokenStorage> tokensProvider, Provider<SessionEvents> sessionProvider,
      Provider<Set<SessionHooks>> hooksProvider, Provider<CoroutineScope> scopeProvider) {
    return new AuthRepository_Factory(apiProvider, tokensProvider, sessionProvider, hooksProvider, scopeProvider);
  }

  public static AuthRepository newInstance(AuthApi api, TokenStorage tokens, SessionEvents session,
      Set<SessionHooks> hooks, CoroutineScope scope) {
    return new AuthRepository(api, tokens, session, hooks, scope);
  }
}
