/*
 * Builds GlobalSearch093RecentStore objects from a JsonDiskCache provider and a TokenStorage
 * provider. Each get call reads both providers, disk first, and passes them to newInstance, which
 * creates a new store.
 */
package ru.garsario.garsario.ui.search;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;

public final class GlobalSearch093RecentStore_Factory implements Factory<GlobalSearch093RecentStore> {
  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<TokenStorage> tokensProvider;

  private GlobalSearch093RecentStore_Factory(Provider<JsonDiskCache> diskProvider,
      Provider<TokenStorage> tokensProvider) {
    this.diskProvider = diskProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public GlobalSearch093RecentStore get() {
    return newInstance(diskProvider.get(), tokensProvider.get());
  }

  /**
   * Only stores the two providers without calling them, so the disk cache and token storage are
   * resolved at get time rather than here.
   */
  public static GlobalSearch093RecentStore_Factory create(Provider<JsonDiskCache> diskProvider,
      Provider<TokenStorage> tokensProvider) {
    return new GlobalSearch093RecentStore_Factory(diskProvider, tokensProvider);
  }

  public static GlobalSearch093RecentStore newInstance(JsonDiskCache disk, TokenStorage tokens) {
    return new GlobalSearch093RecentStore(disk, tokens);
  }
}
