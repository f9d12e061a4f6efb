/*
 * Creates FeedRepository instances for Dagger from seven providers: feed API, socket service, auth
 * repository, coroutine scope, JSON disk cache, resumable uploader and token storage. create()
 * stores the providers. Each get() then asks every provider for a value and hands the values to
 * newInstance, which calls the constructor in that fixed order.
 */
package ru.garsario.garsario.feature.feed.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class FeedRepository_Factory implements Factory<FeedRepository> {
  /**
   * Dependencies are kept as providers so each one is resolved when get() runs, not when the
   * factory is built.
   */
  private final Provider<FeedApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ResumableUploader> resumableProvider;

  private final Provider<TokenStorage> tokensProvider;

  /**
   * Private, so instances come only through create(); only providers are stored here, and none is
   * called yet.
   */
  private FeedRepository_Factory(Provider<FeedApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ResumableUploader> resumableProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
    this.resumableProvider = resumableProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public FeedRepository get() {
    // Every call resolves all seven providers and builds a new FeedRepository; nothing is cached
    // at this level.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), scopeProvider.get(), diskProvider.get(), resumableProvider.get(), tokensProvider.get());
  }

  public static FeedRepository_Factory create(Provider<FeedApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ResumableUploader> resumableProvider, Provider<TokenStorage> tokensProvider) {
    return new FeedRepository_Factory(apiProvider, socketProvider, authProvider, scopeProvider, diskProvider, resumableProvider, tokensProvider);
  }

  /**
   * Builds straight from values already in hand, skipping the providers; the argument order
   * matches the constructor.
   */
  public static FeedRepository newInstance(FeedApi api, SocketService socket, AuthRepository auth,
      CoroutineScope scope, JsonDiskCache disk, ResumableUploader resumable,
      TokenStorage tokens) {
    return new FeedRepository(api, socket, auth, scope, disk, resumable, tokens);
  }
}
