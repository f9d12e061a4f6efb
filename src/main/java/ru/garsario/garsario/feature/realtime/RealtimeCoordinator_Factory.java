/*
 * Assembles a RealtimeCoordinator from ten collaborators: authentication, token storage, the
 * socket service, theme control, theme data and selection, app settings, device registration, app
 * visibility and a coroutine scope. create() captures one provider per collaborator, and get()
 * resolves all ten and passes them by position to newInstance, which calls the constructor. The
 * factory stores only providers, never a coordinator, so whether a coordinator is shared depends
 * on how this factory is used.
 */
package ru.garsario.garsario.feature.realtime;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.DeviceRegistration;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.themes.data.ThemeRepository;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;

public final class RealtimeCoordinator_Factory implements Factory<RealtimeCoordinator> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<ThemeRepository> themeRepoProvider;

  private final Provider<ThemeSelector> themeSelectorProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<DeviceRegistration> devicesProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * Private, so instances come only through create(); the ten providers are stored as given, with
   * no null checks here.
   */
  private RealtimeCoordinator_Factory(Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider, Provider<SocketService> socketProvider,
      Provider<ThemeController> themesProvider, Provider<ThemeRepository> themeRepoProvider,
      Provider<ThemeSelector> themeSelectorProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<DeviceRegistration> devicesProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.tokensProvider = tokensProvider;
    this.socketProvider = socketProvider;
    this.themesProvider = themesProvider;
    this.themeRepoProvider = themeRepoProvider;
    this.themeSelectorProvider = themeSelectorProvider;
    this.settingsProvider = settingsProvider;
    this.devicesProvider = devicesProvider;
    this.visibilityProvider = visibilityProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public RealtimeCoordinator get() {
    // Providers are resolved left to right in constructor-parameter order, and an exception from
    // any of them aborts construction before a coordinator exists. Every parameter has a distinct
    // type, so putting arguments in the wrong order fails to compile rather than wiring them to
    // the wrong collaborators.
    return newInstance(authProvider.get(), tokensProvider.get(), socketProvider.get(), themesProvider.get(), themeRepoProvider.get(), themeSelectorProvider.get(), settingsProvider.get(), devicesProvider.get(), visibilityProvider.get(), scopeProvider.get());
  }

  public static RealtimeCoordinator_Factory create(Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider, Provider<SocketService> socketProvider,
      Provider<ThemeController> themesProvider, Provider<ThemeRepository> themeRepoProvider,
      Provider<ThemeSelector> themeSelectorProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<DeviceRegistration> devicesProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    // Argument order here must match the private constructor, since all ten are passed by
    // position.
    return new RealtimeCoordinator_Factory(authProvider, tokensProvider, socketProvider, themesProvider, themeRepoProvider, themeSelectorProvider, settingsProvider, devicesProvider, visibilityProvider, scopeProvider);
  }

  /**
   * Builds a coordinator from objects that are already resolved, without going through providers.
   * It does no null checks of its own and leaves any checking to the RealtimeCoordinator
   * constructor.
   */
  public static RealtimeCoordinator newInstance(AuthRepository auth, TokenStorage tokens,
      SocketService socket, ThemeController themes, ThemeRepository themeRepo,
      ThemeSelector themeSelector, AppSettingsRepository settings, DeviceRegistration devices,
      AppVisibility visibility, CoroutineScope scope) {
    return new RealtimeCoordinator(auth, tokens, socket, themes, themeRepo, themeSelector, settings, devices, visibility, scope);
  }
}
