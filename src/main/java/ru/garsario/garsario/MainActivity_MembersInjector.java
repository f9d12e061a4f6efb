/*
 * Fills six fields of a MainActivity from Dagger providers. create stores one Provider per
 * dependency. injectMembers then calls get on each provider in a fixed order and hands each result
 * to a static setter that assigns the matching field directly. The static setters are public, so
 * one field can be set without the others. Nothing is cached here, so whether get returns a shared
 * or a fresh object depends on how each provider was bound.
 */
package ru.garsario.garsario;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.garsario.garsario.app.nav.NavRequests;
import ru.garsario.garsario.core.calls.ScreenShareTouches;
import ru.garsario.garsario.core.push.PushTaps;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.core.update.InstallationReporter077;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ThemeController> themesProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ScreenShareTouches> shareTouchesProvider;

  private final Provider<PushTaps> pushTapsProvider;

  private final Provider<InstallationReporter077> installationProvider;

  private final Provider<NavRequests> navRequestsProvider;

  // Private, so instances come only from create, which passes the providers through unchanged.
  private MainActivity_MembersInjector(Provider<ThemeController> themesProvider,
      Provider<SocketService> socketProvider, Provider<ScreenShareTouches> shareTouchesProvider,
      Provider<PushTaps> pushTapsProvider,
      Provider<InstallationReporter077> installationProvider,
      Provider<NavRequests> navRequestsProvider) {
    this.themesProvider = themesProvider;
    this.socketProvider = socketProvider;
    this.shareTouchesProvider = shareTouchesProvider;
    this.pushTapsProvider = pushTapsProvider;
    this.installationProvider = installationProvider;
    this.navRequestsProvider = navRequestsProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectThemes(instance, themesProvider.get());
    injectSocket(instance, socketProvider.get());
    injectShareTouches(instance, shareTouchesProvider.get());
    injectPushTaps(instance, pushTapsProvider.get());
    injectInstallation(instance, installationProvider.get());
    injectNavRequests(instance, navRequestsProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<ThemeController> themesProvider,
      Provider<SocketService> socketProvider, Provider<ScreenShareTouches> shareTouchesProvider,
      Provider<PushTaps> pushTapsProvider,
      Provider<InstallationReporter077> installationProvider,
      Provider<NavRequests> navRequestsProvider) {
    return new MainActivity_MembersInjector(themesProvider, socketProvider, shareTouchesProvider, pushTapsProvider, installationProvider, navRequestsProvider);
  }

  // Assigns the field directly, so MainActivity's themes field must not be private. The argument
  // is stored as given, with no null check.
  public static void injectThemes(MainActivity instance, ThemeController themes) {
    instance.themes = themes;
  }

  public static void injectSocket(MainActivity instance, SocketService socket) {
    instance.socket = socket;
  }

  public static void injectShareTouches(MainActivity instance, ScreenShareTouches shareTouches) {
    instance.shareTouches = shareTouches;
  }

  public static void injectPushTaps(MainActivity instance, PushTaps pushTaps) {
    instance.pushTaps = pushTaps;
  }

  public static void injectInstallation(MainActivity instance,
      InstallationReporter077 installation) {
    instance.installation = installation;
  }

  // The same NavRequests type is also handed to RootViewModel_Factory, so the activity and the
  // view model share one object only if that binding is scoped.
  public static void injectNavRequests(MainActivity instance, NavRequests navRequests) {
    instance.navRequests = navRequests;
  }
}
