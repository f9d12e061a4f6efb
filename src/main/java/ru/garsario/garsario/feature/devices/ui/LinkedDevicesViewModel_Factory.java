/*
 * Builds LinkedDevicesViewModel instances for Dagger. get() pulls a LinkedDevicesRepository from
 * the stored provider and passes it to newInstance, so every call yields a new view model.
 */
package ru.garsario.garsario.feature.devices.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.devices.data.LinkedDevicesRepository;

public final class LinkedDevicesViewModel_Factory implements Factory<LinkedDevicesViewModel> {
  private final Provider<LinkedDevicesRepository> repoProvider;

  private LinkedDevicesViewModel_Factory(Provider<LinkedDevicesRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LinkedDevicesViewModel get() {
    // The repository is fetched on each call, so how long it lives is decided by whatever supplied
    // the provider.
    return newInstance(repoProvider.get());
  }

  public static LinkedDevicesViewModel_Factory create(Provider<LinkedDevicesRepository> repoProvider) {
    return new LinkedDevicesViewModel_Factory(repoProvider);
  }

  public static LinkedDevicesViewModel newInstance(LinkedDevicesRepository repo) {
    return new LinkedDevicesViewModel(repo);
  }
}
