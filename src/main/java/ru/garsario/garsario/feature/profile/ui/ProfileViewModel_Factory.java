/*
 * Builds a ProfileViewModel from six dependencies held as providers. create stores the providers.
 * Each get call pulls one value from every provider and hands them to newInstance, which calls the
 * view model constructor, so every get yields a new view model object. newInstance can also be
 * called directly with ready values, skipping the providers.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.profile.data.AvatarUploader;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * The six provider fields are fixed at construction and read only in get, in the same order as
   * the constructor's parameters.
   */
  private final Provider<AuthRepository> authProvider;

  private final Provider<AvatarUploader> avatarsProvider;

  private final Provider<ThemeSelector> themeSelectorProvider;

  private final Provider<HomeTabs> homeTabsProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private ProfileViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<AvatarUploader> avatarsProvider, Provider<ThemeSelector> themeSelectorProvider,
      Provider<HomeTabs> homeTabsProvider, Provider<ThemeController> themesProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.authProvider = authProvider;
    this.avatarsProvider = avatarsProvider;
    this.themeSelectorProvider = themeSelectorProvider;
    this.homeTabsProvider = homeTabsProvider;
    this.themesProvider = themesProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Values are read in parameter order. All six parameter types differ, so a mismatch with the
    // constructor fails to compile rather than at run time.
    return newInstance(authProvider.get(), avatarsProvider.get(), themeSelectorProvider.get(), homeTabsProvider.get(), themesProvider.get(), appScopeProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<AvatarUploader> avatarsProvider, Provider<ThemeSelector> themeSelectorProvider,
      Provider<HomeTabs> homeTabsProvider, Provider<ThemeController> themesProvider,
      Provider<CoroutineScope> appScopeProvider) {
    return new ProfileViewModel_Factory(authProvider, avatarsProvider, themeSelectorProvider, homeTabsProvider, themesProvider, appScopeProvider);
  }

  public static ProfileViewModel newInstance(AuthRepository auth, AvatarUploader avatars,
      ThemeSelector themeSelector, HomeTabs homeTabs, ThemeController themes,
      CoroutineScope appScope) {
    return new ProfileViewModel(auth, avatars, themeSelector, homeTabs, themes, appScope);
  }
}
