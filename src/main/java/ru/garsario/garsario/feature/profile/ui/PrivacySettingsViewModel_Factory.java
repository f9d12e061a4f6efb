/*
 * Builds PrivacySettingsViewModel from an AuthRepository and a UsersRepository, each taken from a
 * Dagger Provider. create stores the providers, and each get reads both and passes them to
 * newInstance, which calls the two-argument constructor, so a new view model results on every
 * call.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class PrivacySettingsViewModel_Factory implements Factory<PrivacySettingsViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private PrivacySettingsViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public PrivacySettingsViewModel get() {
    // Providers are read in constructor order, auth then users. Their distinct types make a swap
    // fail to compile.
    return newInstance(authProvider.get(), usersProvider.get());
  }

  public static PrivacySettingsViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    return new PrivacySettingsViewModel_Factory(authProvider, usersProvider);
  }

  /**
   * Static entry point for callers that already hold both repositories and need no providers.
   */
  public static PrivacySettingsViewModel newInstance(AuthRepository auth, UsersRepository users) {
    return new PrivacySettingsViewModel(auth, users);
  }
}
