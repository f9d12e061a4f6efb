/*
 * Builds NotificationsSettingsViewModel from an AuthRepository and a UsersRepository supplied
 * through Dagger providers. create stores both providers, and each get reads them in constructor
 * order and passes them to newInstance, so every call yields a new view model.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class NotificationsSettingsViewModel_Factory implements Factory<NotificationsSettingsViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private NotificationsSettingsViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public NotificationsSettingsViewModel get() {
    // Auth comes before users. Both have distinct types, so a swap here would not compile.
    return newInstance(authProvider.get(), usersProvider.get());
  }

  public static NotificationsSettingsViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    return new NotificationsSettingsViewModel_Factory(authProvider, usersProvider);
  }

  /**
   * Static, so the view model can be built directly from the two repositories without providers.
   */
  public static NotificationsSettingsViewModel newInstance(AuthRepository auth,
      UsersRepository users) {
    return new NotificationsSettingsViewModel(auth, users);
  }
}
