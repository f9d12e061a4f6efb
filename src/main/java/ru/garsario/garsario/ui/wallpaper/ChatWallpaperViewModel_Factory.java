/*
 * Builds ChatWallpaperViewModel instances for Dagger. get() pulls a fresh LocalSettings and
 * AppSettingsRepository from the two stored providers on every call and passes them to
 * newInstance.
 */
package ru.garsario.garsario.ui.wallpaper;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

public final class ChatWallpaperViewModel_Factory implements Factory<ChatWallpaperViewModel> {
  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  /**
   * Private so instances come only from create(). The providers are stored unresolved, so their
   * dependencies are fetched at each get() rather than once.
   */
  private ChatWallpaperViewModel_Factory(Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    this.localProvider = localProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ChatWallpaperViewModel get() {
    return newInstance(localProvider.get(), settingsProvider.get());
  }

  public static ChatWallpaperViewModel_Factory create(Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    return new ChatWallpaperViewModel_Factory(localProvider, settingsProvider);
  }

  /**
   * Lets callers that already hold resolved dependencies build the view model without going
   * through the providers.
   */
  public static ChatWallpaperViewModel newInstance(LocalSettings local,
      AppSettingsRepository settings) {
    return new ChatWallpaperViewModel(local, settings);
  }
}
