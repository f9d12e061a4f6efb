/*
 * Builds AdminRepository objects for the dependency graph: create stores an AdminApi provider, and
 * every get resolves that provider and passes the result to newInstance, which constructs a new
 * repository each time.
 */
package ru.garsario.garsario.feature.admin.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AdminRepository_Factory implements Factory<AdminRepository> {
  private final Provider<AdminApi> apiProvider;

  private AdminRepository_Factory(Provider<AdminApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AdminRepository get() {
    return newInstance(apiProvider.get());
  }

  public static AdminRepository_Factory create(Provider<AdminApi> apiProvider) {
    return new AdminRepository_Factory(apiProvider);
  }

  public static AdminRepository newInstance(AdminApi api) {
    return new AdminRepository(api);
  }
}
