/*
 * Builds ReadsRepository instances by resolving a ReadsApi and a JsonDiskCache from their
 * providers at each get(), then passing them to the constructor in that order.
 */
package ru.garsario.garsario.feature.reads.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.cache.JsonDiskCache;

public final class ReadsRepository_Factory implements Factory<ReadsRepository> {
  private final Provider<ReadsApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private ReadsRepository_Factory(Provider<ReadsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public ReadsRepository get() {
    // The factory holds no repository, so each get() constructs a new one from whatever the two
    // providers return.
    return newInstance(apiProvider.get(), diskProvider.get());
  }

  public static ReadsRepository_Factory create(Provider<ReadsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    return new ReadsRepository_Factory(apiProvider, diskProvider);
  }

  /**
   * Builds directly from objects the caller already holds, bypassing both providers.
   */
  public static ReadsRepository newInstance(ReadsApi api, JsonDiskCache disk) {
    return new ReadsRepository(api, disk);
  }
}
