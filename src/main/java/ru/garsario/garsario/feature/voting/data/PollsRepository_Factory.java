/*
 * Builds PollsRepository from five providers: API, socket service, auth, coroutine scope and disk
 * cache. create only captures the providers. Each get resolves all five and hands them to
 * newInstance, which calls the constructor in the same order. Nothing is cached here, so each get
 * makes a new repository unless reuse is handled by whatever holds this factory.
 */
package ru.garsario.garsario.feature.voting.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class PollsRepository_Factory implements Factory<PollsRepository> {
  private final Provider<PollsApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * The coroutine scope comes from the graph rather than being created inside the factory.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private PollsRepository_Factory(Provider<PollsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public PollsRepository get() {
    // The providers are resolved left to right in argument order, so any side effects of creating
    // these dependencies happen in that order on every call.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static PollsRepository_Factory create(Provider<PollsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new PollsRepository_Factory(apiProvider, socketProvider, authProvider, scopeProvider, diskProvider);
  }

  /**
   * The argument order must match the PollsRepository constructor: api, socket, auth, scope, disk.
   */
  public static PollsRepository newInstance(PollsApi api, SocketService socket, AuthRepository auth,
      CoroutineScope scope, JsonDiskCache disk) {
    return new PollsRepository(api, socket, auth, scope, disk);
  }
}
