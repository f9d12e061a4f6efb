/*
 * Builds AnnouncementsRepository objects from an AnnouncementsApi and a JsonDiskCache. create
 * captures both providers. Each get resolves them in constructor order, api first and then disk,
 * and passes them to newInstance, which constructs a new repository. newInstance can also be
 * called directly with dependencies that are already built.
 */
package ru.garsario.garsario.feature.announcements.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.cache.JsonDiskCache;

public final class AnnouncementsRepository_Factory implements Factory<AnnouncementsRepository> {
  private final Provider<AnnouncementsApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private AnnouncementsRepository_Factory(Provider<AnnouncementsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public AnnouncementsRepository get() {
    return newInstance(apiProvider.get(), diskProvider.get());
  }

  public static AnnouncementsRepository_Factory create(Provider<AnnouncementsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    return new AnnouncementsRepository_Factory(apiProvider, diskProvider);
  }

  public static AnnouncementsRepository newInstance(AnnouncementsApi api, JsonDiskCache disk) {
    return new AnnouncementsRepository(api, disk);
  }
}
