/*
 * Builds a CallsLogRepository from the calls-log API, a CoroutineScope and a JsonDiskCache. create
 * wraps the three providers once, because the constructor is private. Each get then resolves every
 * provider and passes the values to newInstance, which calls the repository constructor directly.
 */
package ru.garsario.garsario.feature.calls.log;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;

public final class CallsLogRepository_Factory implements Factory<CallsLogRepository> {
  private final Provider<CallsLogApi> apiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private CallsLogRepository_Factory(Provider<CallsLogApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public CallsLogRepository get() {
    // The arguments must stay in the repository constructor's order (api, scope, disk); this class
    // caches nothing, so every get yields a new repository.
    return newInstance(apiProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static CallsLogRepository_Factory create(Provider<CallsLogApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new CallsLogRepository_Factory(apiProvider, scopeProvider, diskProvider);
  }

  /**
   * Static entry for callers that already hold resolved dependencies, bypassing the providers
   * entirely.
   */
  public static CallsLogRepository newInstance(CallsLogApi api, CoroutineScope scope,
      JsonDiskCache disk) {
    return new CallsLogRepository(api, scope, disk);
  }
}
