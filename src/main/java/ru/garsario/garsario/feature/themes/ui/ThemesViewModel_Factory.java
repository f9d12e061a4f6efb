/*
 * Builds ThemesViewModel from six providers: the theme repository, theme selector, theme
 * controller, socket service, local settings and app settings repository. Each get() takes one
 * value from every provider and passes them in field order to newInstance, which calls the
 * constructor. create() wires the providers once; newInstance is the direct path when the
 * dependencies are already available. Nothing is cached here, so each call builds a new view
 * model.
 */
package ru.garsario.garsario.feature.themes.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.themes.data.ThemeRepository;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;

public final class ThemesViewModel_Factory implements Factory<ThemesViewModel> {
  private final Provider<ThemeRepository> repoProvider;

  private final Provider<ThemeSelector> selectorProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private ThemesViewModel_Factory(Provider<ThemeRepository> repoProvider,
      Provider<ThemeSelector> selectorProvider, Provider<ThemeController> themesProvider,
      Provider<SocketService> socketProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> appSettingsProvider) {
    this.repoProvider = repoProvider;
    this.selectorProvider = selectorProvider;
    this.themesProvider = themesProvider;
    this.socketProvider = socketProvider;
    this.localProvider = localProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public ThemesViewModel get() {
    // Every provider is asked again on each call. Whether the repository, selector or socket
    // service is shared between view models is decided by the providers' scopes, not by this
    // factory.
    return newInstance(repoProvider.get(), selectorProvider.get(), themesProvider.get(), socketProvider.get(), localProvider.get(), appSettingsProvider.get());
  }

  public static ThemesViewModel_Factory create(Provider<ThemeRepository> repoProvider,
      Provider<ThemeSelector> selectorProvider, Provider<ThemeController> themesProvider,
      Provider<SocketService> socketProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> appSettingsProvider) {
    return new ThemesViewModel_Factory(repoProvider, selectorProvider, themesProvider, socketProvider, localProvider, appSettingsProvider);
  }

  /**
   * Parameter order must stay in step with the ThemesViewModel constructor, because the arguments
   * are passed positionally.
   */
  public static ThemesViewModel newInstance(ThemeRepository repo, ThemeSelector selector,
      ThemeController themes, SocketService socket, LocalSettings local,
      AppSettingsRepository appSettings) {
    return new ThemesViewModel(repo, selector, themes, socket, local, appSettings);
  }
}
