/*
 * Builds DeliveryReporter from ChatsApi and TokenStorage. create stores the two providers, and
 * each get resolves both and constructs a new reporter through newInstance.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.chats.data.ChatsApi;

public final class DeliveryReporter_Factory implements Factory<DeliveryReporter> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<TokenStorage> tokensProvider;

  private DeliveryReporter_Factory(Provider<ChatsApi> apiProvider,
      Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public DeliveryReporter get() {
    // The api is resolved before the token storage, which follows the constructor's parameter
    // order.
    return newInstance(apiProvider.get(), tokensProvider.get());
  }

  public static DeliveryReporter_Factory create(Provider<ChatsApi> apiProvider,
      Provider<TokenStorage> tokensProvider) {
    return new DeliveryReporter_Factory(apiProvider, tokensProvider);
  }

  /**
   * This is a direct construction path for use when a ChatsApi and a TokenStorage already exist.
   */
  public static DeliveryReporter newInstance(ChatsApi api, TokenStorage tokens) {
    return new DeliveryReporter(api, tokens);
  }
}
