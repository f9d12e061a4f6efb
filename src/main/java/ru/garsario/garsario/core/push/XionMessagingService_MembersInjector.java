/*
 * Fills the injected fields of an existing XionMessagingService instead of constructing it.
 * injectMembers resolves five providers eagerly, in a fixed order, and assigns each value straight
 * to a field, so those fields must be visible from this package. The static inject methods let
 * each field be set on its own.
 */
package ru.garsario.garsario.core.push;

import dagger.MembersInjector;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls;

public final class XionMessagingService_MembersInjector implements MembersInjector<XionMessagingService> {
  private final Provider<DeviceRegistration> devicesProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<PushRouter> routerProvider;

  private final Provider<IncomingCalls> incomingProvider;

  private XionMessagingService_MembersInjector(Provider<DeviceRegistration> devicesProvider,
      Provider<TokenStorage> tokensProvider, Provider<CoroutineScope> scopeProvider,
      Provider<PushRouter> routerProvider, Provider<IncomingCalls> incomingProvider) {
    this.devicesProvider = devicesProvider;
    this.tokensProvider = tokensProvider;
    this.scopeProvider = scopeProvider;
    this.routerProvider = routerProvider;
    this.incomingProvider = incomingProvider;
  }

  @Override
  public void injectMembers(XionMessagingService instance) {
    injectDevices(instance, devicesProvider.get());
    injectTokens(instance, tokensProvider.get());
    injectScope(instance, scopeProvider.get());
    injectRouter(instance, routerProvider.get());
    // Unlike PushRouter and PushSessionHook, the service receives IncomingCalls directly, so
    // injection builds it immediately.
    injectIncoming(instance, incomingProvider.get());
  }

  public static MembersInjector<XionMessagingService> create(
      Provider<DeviceRegistration> devicesProvider, Provider<TokenStorage> tokensProvider,
      Provider<CoroutineScope> scopeProvider, Provider<PushRouter> routerProvider,
      Provider<IncomingCalls> incomingProvider) {
    return new XionMessagingService_MembersInjector(devicesProvider, tokensProvider, scopeProvider, routerProvider, incomingProvider);
  }

  /**
   * Plain field write with no null check; whatever the provider returns, null included, is stored.
   */
  public static void injectDevices(XionMessagingService instance, DeviceRegistration devices) {
    instance.devices = devices;
  }

  public static void injectTokens(XionMessagingService instance, TokenStorage tokens) {
    instance.tokens = tokens;
  }

  public static void injectScope(XionMessagingService instance, CoroutineScope scope) {
    instance.scope = scope;
  }

  public static void injectRouter(XionMessagingService instance, PushRouter router) {
    instance.router = router;
  }

  public static void injectIncoming(XionMessagingService instance, IncomingCalls incoming) {
    instance.incoming = incoming;
  }
}
