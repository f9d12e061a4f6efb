/*
 * Creates FamiliesRepository objects from five providers: an API client, a socket service, a
 * coroutine scope, a disk cache and token storage. create() stores the providers without resolving
 * them. Each get() resolves all five and calls newInstance. The object graph can also call
 * newInstance directly when it already has the values.
 */
package ru.garsario.garsario.feature.families.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;

public final class FamiliesRepository_Factory implements Factory<FamiliesRepository> {
  private final Provider<FamiliesApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<TokenStorage> tokensProvider;

  private FamiliesRepository_Factory(Provider<FamiliesApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public FamiliesRepository get() {
    // Providers are read in constructor order, from api to tokens. Nothing is cached here, so each
    // call constructs a new repository from whatever the providers return at that moment.
    return newInstance(apiProvider.get(), socketProvider.get(), scopeProvider.get(), diskProvider.get(), tokensProvider.get());
  }

  public static FamiliesRepository_Factory create(Provider<FamiliesApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider, Provider<TokenStorage> tokensProvider) {
    return new FamiliesRepository_Factory(apiProvider, socketProvider, scopeProvider, diskProvider, tokensProvider);
  }

  /**
   * Takes dependencies that are already resolved, for callers that hold the values rather than
   * providers.
   */
  public static FamiliesRepository newInstance(FamiliesApi api, SocketService socket,
      CoroutineScope scope, JsonDiskCache disk, TokenStorage tokens) {
    return new FamiliesRepository(api, socket, scope, disk, tokens);
  }
}
