/*
 * Builds UsersRepository objects for the Dagger graph. create stores three providers. On each get
 * call, every provider is asked for a value, and newInstance passes those values to the
 * constructor. The factory keeps no instance, so any reuse has to come from the providers
 * themselves or from whatever holds this factory.
 */
package ru.garsario.garsario.feature.users.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class UsersRepository_Factory implements Factory<UsersRepository> {
  private final Provider<UsersApi> apiProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private UsersRepository_Factory(Provider<UsersApi> apiProvider,
      Provider<AuthRepository> authProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public UsersRepository get() {
    // Resolves the dependencies in constructor order: api, auth, disk.
    return newInstance(apiProvider.get(), authProvider.get(), diskProvider.get());
  }

  public static UsersRepository_Factory create(Provider<UsersApi> apiProvider,
      Provider<AuthRepository> authProvider, Provider<JsonDiskCache> diskProvider) {
    return new UsersRepository_Factory(apiProvider, authProvider, diskProvider);
  }

  /**
   * Static path that lets callers build a repository from ready values without wrapping them in
   * providers.
   */
  public static UsersRepository newInstance(UsersApi api, AuthRepository auth,
      JsonDiskCache disk) {
    return new UsersRepository(api, auth, disk);
  }
}
