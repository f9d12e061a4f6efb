/*
 * Builds MissedCalls from five providers: the missed calls API, the socket service, the auth
 * repository, a coroutine scope and token storage. The graph gets the factory from create. Each
 * get resolves all five providers in that order and hands them to newInstance, which calls the
 * constructor directly.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class MissedCalls_Factory implements Factory<MissedCalls> {
  private final Provider<MissedCallsApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * The coroutine scope is injected rather than created here, so its lifetime is set by the
   * binding behind this provider, not by this factory.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TokenStorage> tokensProvider;

  private MissedCalls_Factory(Provider<MissedCallsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.tokensProvider = tokensProvider;
  }

  /**
   * The factory itself caches nothing, so each call returns a new MissedCalls unless the graph
   * scopes the binding that uses this factory.
   */
  @Override
  public MissedCalls get() {
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), scopeProvider.get(), tokensProvider.get());
  }

  public static MissedCalls_Factory create(Provider<MissedCallsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider) {
    return new MissedCalls_Factory(apiProvider, socketProvider, authProvider, scopeProvider, tokensProvider);
  }

  public static MissedCalls newInstance(MissedCallsApi api, SocketService socket,
      AuthRepository auth, CoroutineScope scope, TokenStorage tokens) {
    return new MissedCalls(api, socket, auth, scope, tokens);
  }
}
