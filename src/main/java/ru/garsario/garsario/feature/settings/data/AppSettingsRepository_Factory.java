/*
 * Builds AppSettingsRepository from a settings API, a coroutine scope and a JSON disk cache. On
 * every get() call, each one is pulled from its provider and passed to newInstance().
 */
package ru.garsario.garsario.feature.settings.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;

public final class AppSettingsRepository_Factory implements Factory<AppSettingsRepository> {
  private final Provider<SettingsApi> apiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private AppSettingsRepository_Factory(Provider<SettingsApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public AppSettingsRepository get() {
    // Nothing is cached here. Each call constructs a new repository from the providers' current
    // values, in the constructor's parameter order.
    return newInstance(apiProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static AppSettingsRepository_Factory create(Provider<SettingsApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new AppSettingsRepository_Factory(apiProvider, scopeProvider, diskProvider);
  }

  /**
   * Direct construction path for callers that already hold the three dependencies.
   */
  public static AppSettingsRepository newInstance(SettingsApi api, CoroutineScope scope,
      JsonDiskCache disk) {
    return new AppSettingsRepository(api, scope, disk);
  }
}
