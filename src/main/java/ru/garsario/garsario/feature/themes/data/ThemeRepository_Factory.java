/*
 * Builds ThemeRepository from three providers: the themes API, the theme controller and the JSON
 * disk cache. Each get() fetches all three again and passes them to the constructor in that order.
 * create() wires the providers, and newInstance skips them when the dependencies are already
 * available.
 */
package ru.garsario.garsario.feature.themes.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.theme.ThemeController;

public final class ThemeRepository_Factory implements Factory<ThemeRepository> {
  private final Provider<ThemesApi> apiProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private ThemeRepository_Factory(Provider<ThemesApi> apiProvider,
      Provider<ThemeController> themesProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.themesProvider = themesProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public ThemeRepository get() {
    // Provider order must match the ThemeRepository constructor: API first, then controller, then
    // disk cache.
    return newInstance(apiProvider.get(), themesProvider.get(), diskProvider.get());
  }

  public static ThemeRepository_Factory create(Provider<ThemesApi> apiProvider,
      Provider<ThemeController> themesProvider, Provider<JsonDiskCache> diskProvider) {
    return new ThemeRepository_Factory(apiProvider, themesProvider, diskProvider);
  }

  public static ThemeRepository newInstance(ThemesApi api, ThemeController themes,
      JsonDiskCache disk) {
    return new ThemeRepository(api, themes, disk);
  }
}
