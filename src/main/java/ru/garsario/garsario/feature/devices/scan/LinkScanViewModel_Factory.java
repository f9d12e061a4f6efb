/*
 * Builds LinkScanViewModel from a LinkedDevicesRepository provider. get resolves the repository on
 * every call and passes it to newInstance. create wraps the provider without resolving it.
 */
package ru.garsario.garsario.feature.devices.scan;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.devices.data.LinkedDevicesRepository;

public final class LinkScanViewModel_Factory implements Factory<LinkScanViewModel> {
  private final Provider<LinkedDevicesRepository> repoProvider;

  private LinkScanViewModel_Factory(Provider<LinkedDevicesRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LinkScanViewModel get() {
    // The provider is queried each time, so whether the repository is shared depends on its scope.
    return newInstance(repoProvider.get());
  }

  public static LinkScanViewModel_Factory create(Provider<LinkedDevicesRepository> repoProvider) {
    return new LinkScanViewModel_Factory(repoProvider);
  }

  public static LinkScanViewModel newInstance(LinkedDevicesRepository repo) {
    return new LinkScanViewModel(repo);
  }
}
