/*
 * Builds SettingsViewModel from nine dependencies, including SettingsBadge and
 * AppSettingsRepository, types that SettingsBadge_Factory and AppSettingsRepository_Factory can
 * build. create() stores one provider per dependency, and each get() resolves all nine and passes
 * them to newInstance() in constructor order. Nothing is cached here, so each get() call produces
 * a separate view model. How often the shared dependencies are rebuilt depends on the providers
 * passed in.
 */
package ru.garsario.garsario.feature.settings.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.core.update.UpdateService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<SettingsBadge> badgeProvider;

  private final Provider<UpdateService> updatesProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<SafetyRepository> safetyProvider;

  /**
   * This is the only CoroutineScope dependency, so it cannot be confused with another provider of
   * the same type.
   */
  private final Provider<CoroutineScope> appScopeProvider;

  /**
   * Private, so create() is the only entry point. The nine parameters line up one-to-one with the
   * fields below.
   */
  private SettingsViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<LocalSettings> localProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SettingsBadge> badgeProvider,
      Provider<UpdateService> updatesProvider, Provider<ThemeController> themesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> appScopeProvider) {
    this.authProvider = authProvider;
    this.localProvider = localProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.chatsProvider = chatsProvider;
    this.badgeProvider = badgeProvider;
    this.updatesProvider = updatesProvider;
    this.themesProvider = themesProvider;
    this.safetyProvider = safetyProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Each provider is called once per get(), from left to right. A provider that throws stops
    // construction before the view model is created.
    return newInstance(authProvider.get(), localProvider.get(), appSettingsProvider.get(), chatsProvider.get(), badgeProvider.get(), updatesProvider.get(), themesProvider.get(), safetyProvider.get(), appScopeProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<LocalSettings> localProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SettingsBadge> badgeProvider,
      Provider<UpdateService> updatesProvider, Provider<ThemeController> themesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> appScopeProvider) {
    return new SettingsViewModel_Factory(authProvider, localProvider, appSettingsProvider, chatsProvider, badgeProvider, updatesProvider, themesProvider, safetyProvider, appScopeProvider);
  }

  /**
   * Parameter order, auth through appScope, mirrors SettingsViewModel's constructor and must
   * change whenever that constructor does.
   */
  public static SettingsViewModel newInstance(AuthRepository auth, LocalSettings local,
      AppSettingsRepository appSettings, ChatListRepository chats, SettingsBadge badge,
      UpdateService updates, ThemeController themes, SafetyRepository safety,
      CoroutineScope appScope) {
    return new SettingsViewModel(auth, local, appSettings, chats, badge, updates, themes, safety, appScope);
  }
}
