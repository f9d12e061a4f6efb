/*
 * Builds LinkedDevicesRepository from a DeviceLinkApi provider and a UsersRepository provider. get
 * resolves both providers on each call and passes the results to newInstance, which runs the
 * constructor. create only stores the providers and performs no lookup.
 */
package ru.garsario.garsario.feature.devices.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class LinkedDevicesRepository_Factory implements Factory<LinkedDevicesRepository> {
  private final Provider<DeviceLinkApi> apiProvider;

  private final Provider<UsersRepository> usersProvider;

  private LinkedDevicesRepository_Factory(Provider<DeviceLinkApi> apiProvider,
      Provider<UsersRepository> usersProvider) {
    this.apiProvider = apiProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public LinkedDevicesRepository get() {
    // Every get constructs a new repository, so only the binding's scope decides whether callers
    // share one instance.
    return newInstance(apiProvider.get(), usersProvider.get());
  }

  public static LinkedDevicesRepository_Factory create(Provider<DeviceLinkApi> apiProvider,
      Provider<UsersRepository> usersProvider) {
    return new LinkedDevicesRepository_Factory(apiProvider, usersProvider);
  }

  public static LinkedDevicesRepository newInstance(DeviceLinkApi api, UsersRepository users) {
    return new LinkedDevicesRepository(api, users);
  }
}
