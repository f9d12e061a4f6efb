/*
 * Creates EventsRepository for Dagger from five providers: the events API, the socket service, the
 * auth repository, a coroutine scope and a JSON disk cache. create() only stores the providers,
 * and nothing is resolved until get(). get() pulls one value from each provider and builds a new
 * repository through newInstance.
 */
package ru.garsario.garsario.feature.events.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class EventsRepository_Factory implements Factory<EventsRepository> {
  private final Provider<EventsApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private EventsRepository_Factory(Provider<EventsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public EventsRepository get() {
    // Each call resolves all five providers in constructor order and builds a new repository. This
    // factory keeps no instance of its own, so any sharing comes from whatever wraps it.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static EventsRepository_Factory create(Provider<EventsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new EventsRepository_Factory(apiProvider, socketProvider, authProvider, scopeProvider, diskProvider);
  }

  /**
   * This is the direct entry point, taking already resolved dependencies and bypassing the
   * providers.
   */
  public static EventsRepository newInstance(EventsApi api, SocketService socket,
      AuthRepository auth, CoroutineScope scope, JsonDiskCache disk) {
    return new EventsRepository(api, socket, auth, scope, disk);
  }
}
