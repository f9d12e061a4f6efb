/*
 * Builds a StatusesRepository from four dependencies. create stores the four providers, and each
 * get asks every provider for a value in the order api, disk, resumable, story tokens. Those
 * values go to newInstance, which calls the constructor directly. Every get builds a new
 * repository, and whether its parts are shared depends on the providers passed in.
 */
package ru.garsario.garsario.feature.statuses.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.runtime.ResumableUploader;

public final class StatusesRepository_Factory implements Factory<StatusesRepository> {
  private final Provider<StatusesApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ResumableUploader> resumableProvider;

  /**
   * Supplies the TokenStorage passed as the constructor's fourth argument, storyTokens.
   */
  private final Provider<TokenStorage> storyTokensProvider;

  private StatusesRepository_Factory(Provider<StatusesApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<ResumableUploader> resumableProvider,
      Provider<TokenStorage> storyTokensProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
    this.resumableProvider = resumableProvider;
    this.storyTokensProvider = storyTokensProvider;
  }

  @Override
  public StatusesRepository get() {
    return newInstance(apiProvider.get(), diskProvider.get(), resumableProvider.get(), storyTokensProvider.get());
  }

  public static StatusesRepository_Factory create(Provider<StatusesApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<ResumableUploader> resumableProvider,
      Provider<TokenStorage> storyTokensProvider) {
    return new StatusesRepository_Factory(apiProvider, diskProvider, resumableProvider, storyTokensProvider);
  }

  /**
   * Static entry point that skips the providers, for callers that already hold all four objects.
   */
  public static StatusesRepository newInstance(StatusesApi api, JsonDiskCache disk,
      ResumableUploader resumable, TokenStorage storyTokens) {
    return new StatusesRepository(api, disk, resumable, storyTokens);
  }
}
