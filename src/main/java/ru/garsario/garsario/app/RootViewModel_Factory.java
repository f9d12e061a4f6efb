/*
 * Builds RootViewModel objects from eight providers, one per constructor argument. create keeps
 * the providers. get resolves them all each time and forwards the values to newInstance, which
 * calls the constructor, so every get produces a separate view model. Whether the dependencies
 * themselves are shared between view models depends on how each provider was bound.
 */
package ru.garsario.garsario.app;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.app.nav.NavRequests;
import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.calls.mic.MicWatch;
import ru.garsario.garsario.core.net.ConnectivityStatus;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class RootViewModel_Factory implements Factory<RootViewModel> {
  private final Provider<ThemeController> themesProvider;

  private final Provider<LocalSettings> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ConnectivityStatus> connectivityProvider;

  private final Provider<MicWatch> micWatchProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<CallEngine> callEngineProvider;

  // MainActivity_MembersInjector also injects NavRequests into the activity. The activity and the
  // view model see the same object only if that binding returns a shared instance.
  private final Provider<NavRequests> navRequestsProvider;

  private RootViewModel_Factory(Provider<ThemeController> themesProvider,
      Provider<LocalSettings> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<MicWatch> micWatchProvider,
      Provider<CallApi> callsProvider, Provider<CallEngine> callEngineProvider,
      Provider<NavRequests> navRequestsProvider) {
    this.themesProvider = themesProvider;
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
    this.connectivityProvider = connectivityProvider;
    this.micWatchProvider = micWatchProvider;
    this.callsProvider = callsProvider;
    this.callEngineProvider = callEngineProvider;
    this.navRequestsProvider = navRequestsProvider;
  }

  @Override
  public RootViewModel get() {
    // Each call re-resolves all eight providers in constructor order. A provider that throws stops
    // creation before the later ones are asked, and no view model is built.
    return newInstance(themesProvider.get(), settingsProvider.get(), authProvider.get(), connectivityProvider.get(), micWatchProvider.get(), callsProvider.get(), callEngineProvider.get(), navRequestsProvider.get());
  }

  public static RootViewModel_Factory create(Provider<ThemeController> themesProvider,
      Provider<LocalSettings> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<MicWatch> micWatchProvider,
      Provider<CallApi> callsProvider, Provider<CallEngine> callEngineProvider,
      Provider<NavRequests> navRequestsProvider) {
    return new RootViewModel_Factory(themesProvider, settingsProvider, authProvider, connectivityProvider, micWatchProvider, callsProvider, callEngineProvider, navRequestsProvider);
  }

  // Parameter order matches the RootViewModel constructor. It can be called directly with values
  // already at hand.
  public static RootViewModel newInstance(ThemeController themes, LocalSettings settings,
      AuthRepository auth, ConnectivityStatus connectivity, MicWatch micWatch, CallApi calls,
      CallEngine callEngine, NavRequests navRequests) {
    return new RootViewModel(themes, settings, auth, connectivity, micWatch, calls, callEngine, navRequests);
  }
}
