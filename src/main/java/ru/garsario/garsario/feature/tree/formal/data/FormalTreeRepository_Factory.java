/*
 * Builds FormalTreeRepository objects. create keeps providers for the API, the socket service, the
 * coroutine scope and the JSON disk cache. Each get call pulls one value from each provider and
 * passes them to newInstance, which invokes the repository constructor. Nothing is cached here, so
 * every get call yields a new repository object.
 */
package ru.garsario.garsario.feature.tree.formal.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;

public final class FormalTreeRepository_Factory implements Factory<FormalTreeRepository> {
  private final Provider<FormalTreeApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private FormalTreeRepository_Factory(Provider<FormalTreeApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public FormalTreeRepository get() {
    // The providers are asked left to right in argument order. If any get throws, no repository is
    // built and the later providers are not asked.
    return newInstance(apiProvider.get(), socketProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static FormalTreeRepository_Factory create(Provider<FormalTreeApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider) {
    return new FormalTreeRepository_Factory(apiProvider, socketProvider, scopeProvider, diskProvider);
  }

  /**
   * Takes the four dependencies directly, in the constructor's order of api, socket, scope and
   * disk, so it also works without providers.
   */
  public static FormalTreeRepository newInstance(FormalTreeApi api, SocketService socket,
      CoroutineScope scope, JsonDiskCache disk) {
    return new FormalTreeRepository(api, socket, scope, disk);
  }
}
