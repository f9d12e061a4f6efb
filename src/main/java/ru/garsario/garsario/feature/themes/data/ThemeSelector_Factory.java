/*
 * Builds ThemeSelector from six dependencies: the theme repository, theme controller, auth and
 * users repositories, local settings, and a coroutine scope. Each get() pulls a value from every
 * provider and hands them to newInstance in field order. create() is the wiring entry point;
 * newInstance serves callers that already hold the dependencies. The factory itself keeps no state
 * beyond the providers.
 */
package ru.garsario.garsario.feature.themes.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class ThemeSelector_Factory implements Factory<ThemeSelector> {
  private final Provider<ThemeRepository> repoProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ThemeSelector_Factory(Provider<ThemeRepository> repoProvider,
      Provider<ThemeController> themesProvider, Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<LocalSettings> localProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.repoProvider = repoProvider;
    this.themesProvider = themesProvider;
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.localProvider = localProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ThemeSelector get() {
    // All six providers are asked before construction starts. If any of them throws, no
    // ThemeSelector is built.
    return newInstance(repoProvider.get(), themesProvider.get(), authProvider.get(), usersProvider.get(), localProvider.get(), scopeProvider.get());
  }

  public static ThemeSelector_Factory create(Provider<ThemeRepository> repoProvider,
      Provider<ThemeController> themesProvider, Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<LocalSettings> localProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ThemeSelector_Factory(repoProvider, themesProvider, authProvider, usersProvider, localProvider, scopeProvider);
  }

  /**
   * Argument order mirrors both the ThemeSelector constructor and the field declarations above;
   * reordering either one would pass dependencies to the wrong parameters.
   */
  public static ThemeSelector newInstance(ThemeRepository repo, ThemeController themes,
      AuthRepository auth, UsersRepository users, LocalSettings local, CoroutineScope scope) {
    return new ThemeSelector(repo, themes, auth, users, local, scope);
  }
}
