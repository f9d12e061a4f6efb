/*
 * Builds a SecurityViewModel from auth, users and application scope providers. create stores them.
 * Each get reads one value from every provider and passes them to newInstance, which constructs a
 * fresh view model.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class SecurityViewModel_Factory implements Factory<SecurityViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private SecurityViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<CoroutineScope> appScopeProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public SecurityViewModel get() {
    // Providers are read at each call, not at construction, so get uses whatever each provider
    // returns at that moment; the order is auth, users, scope.
    return newInstance(authProvider.get(), usersProvider.get(), appScopeProvider.get());
  }

  public static SecurityViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<CoroutineScope> appScopeProvider) {
    return new SecurityViewModel_Factory(authProvider, usersProvider, appScopeProvider);
  }

  public static SecurityViewModel newInstance(AuthRepository auth, UsersRepository users,
      CoroutineScope appScope) {
    return new SecurityViewModel(auth, users, appScope);
  }
}
