/*
 * Creates ChatGamesViewModel instances for Dagger from providers of the games repository, token
 * storage, socket service and call engine. create only stores the providers; get resolves all four
 * and hands them to newInstance, which calls the constructor, so each get yields a new view model.
 */
package ru.garsario.garsario.feature.chats.ui.games;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.realtime.SocketService;

public final class ChatGamesViewModel_Factory implements Factory<ChatGamesViewModel> {
  private final Provider<ChatGamesRepository> repositoryProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CallEngine> callsProvider;

  private ChatGamesViewModel_Factory(Provider<ChatGamesRepository> repositoryProvider,
      Provider<TokenStorage> tokensProvider, Provider<SocketService> socketProvider,
      Provider<CallEngine> callsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokensProvider = tokensProvider;
    this.socketProvider = socketProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public ChatGamesViewModel get() {
    // Providers are asked in parameter order; if one throws, the later ones are never asked and no
    // view model is built.
    return newInstance(repositoryProvider.get(), tokensProvider.get(), socketProvider.get(), callsProvider.get());
  }

  public static ChatGamesViewModel_Factory create(
      Provider<ChatGamesRepository> repositoryProvider, Provider<TokenStorage> tokensProvider,
      Provider<SocketService> socketProvider, Provider<CallEngine> callsProvider) {
    return new ChatGamesViewModel_Factory(repositoryProvider, tokensProvider, socketProvider, callsProvider);
  }

  /**
   * Public and static, so code that already has the four objects can build the view model without
   * a factory.
   */
  public static ChatGamesViewModel newInstance(ChatGamesRepository repository, TokenStorage tokens,
      SocketService socket, CallEngine calls) {
    return new ChatGamesViewModel(repository, tokens, socket, calls);
  }
}
