/*
 * Builds DeviceRegistration from a DevicesApi, TokenStorage and PushBinding128. create captures
 * the three providers, and get resolves them in constructor order and passes them through
 * newInstance.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;

public final class DeviceRegistration_Factory implements Factory<DeviceRegistration> {
  private final Provider<DevicesApi> apiProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<PushBinding128> binding128Provider;

  private DeviceRegistration_Factory(Provider<DevicesApi> apiProvider,
      Provider<TokenStorage> tokensProvider, Provider<PushBinding128> binding128Provider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.binding128Provider = binding128Provider;
  }

  @Override
  public DeviceRegistration get() {
    // A fresh DeviceRegistration is made per call, but the PushBinding128 it receives comes from
    // binding128Provider, so its sharing follows that provider's scope.
    return newInstance(apiProvider.get(), tokensProvider.get(), binding128Provider.get());
  }

  public static DeviceRegistration_Factory create(Provider<DevicesApi> apiProvider,
      Provider<TokenStorage> tokensProvider, Provider<PushBinding128> binding128Provider) {
    return new DeviceRegistration_Factory(apiProvider, tokensProvider, binding128Provider);
  }

  /**
   * The arguments are forwarded by position to the constructor, so this order must stay in step
   * with it.
   */
  public static DeviceRegistration newInstance(DevicesApi api, TokenStorage tokens,
      PushBinding128 binding128) {
    return new DeviceRegistration(api, tokens, binding128);
  }
}
