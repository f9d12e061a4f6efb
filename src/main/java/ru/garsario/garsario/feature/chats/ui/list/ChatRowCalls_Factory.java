/*
 * Builds ChatRowCalls from four providers: the chat list repository, the chat screen gateway, call
 * permissions and token storage. The private constructor only stores the providers, so callers
 * obtain the factory through create. Each get resolves all four providers and passes the results
 * to newInstance, which calls the ChatRowCalls constructor directly.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.calls.service.CallPermissions;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway;

public final class ChatRowCalls_Factory implements Factory<ChatRowCalls> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ChatScreenGateway> gatewayProvider;

  private final Provider<CallPermissions> permissionsProvider;

  private final Provider<TokenStorage> tokensProvider;

  private ChatRowCalls_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<ChatScreenGateway> gatewayProvider, Provider<CallPermissions> permissionsProvider,
      Provider<TokenStorage> tokensProvider) {
    this.chatsProvider = chatsProvider;
    this.gatewayProvider = gatewayProvider;
    this.permissionsProvider = permissionsProvider;
    this.tokensProvider = tokensProvider;
  }

  /**
   * Returns a new ChatRowCalls on every call, asking the providers in the order chats, gateway,
   * permissions, tokens, which is also the constructor's parameter order.
   */
  @Override
  public ChatRowCalls get() {
    return newInstance(chatsProvider.get(), gatewayProvider.get(), permissionsProvider.get(), tokensProvider.get());
  }

  public static ChatRowCalls_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<ChatScreenGateway> gatewayProvider, Provider<CallPermissions> permissionsProvider,
      Provider<TokenStorage> tokensProvider) {
    return new ChatRowCalls_Factory(chatsProvider, gatewayProvider, permissionsProvider, tokensProvider);
  }

  /**
   * Lets callers that already hold the four dependencies build the object without providers; the
   * arguments are forwarded positionally, so their order must match the constructor.
   */
  public static ChatRowCalls newInstance(ChatListRepository chats, ChatScreenGateway gateway,
      CallPermissions permissions, TokenStorage tokens) {
    return new ChatRowCalls(chats, gateway, permissions, tokens);
  }
}
