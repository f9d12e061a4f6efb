/*
 * Builds ArchivedChatsViewModel instances from two providers, one for the chat list repository and
 * one for the auth repository. The dependency graph gets the factory through create, and each get
 * call resolves both providers and hands the results to newInstance.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;

public final class ArchivedChatsViewModel_Factory implements Factory<ArchivedChatsViewModel> {
  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<AuthRepository> authProvider;

  private ArchivedChatsViewModel_Factory(Provider<ChatListRepository> chatListProvider,
      Provider<AuthRepository> authProvider) {
    this.chatListProvider = chatListProvider;
    this.authProvider = authProvider;
  }

  /**
   * Each call resolves both providers again and builds a new view model, so any sharing of the
   * repositories comes from how those providers are scoped, not from this factory.
   */
  @Override
  public ArchivedChatsViewModel get() {
    return newInstance(chatListProvider.get(), authProvider.get());
  }

  public static ArchivedChatsViewModel_Factory create(
      Provider<ChatListRepository> chatListProvider, Provider<AuthRepository> authProvider) {
    return new ArchivedChatsViewModel_Factory(chatListProvider, authProvider);
  }

  public static ArchivedChatsViewModel newInstance(ChatListRepository chatList,
      AuthRepository auth) {
    return new ArchivedChatsViewModel(chatList, auth);
  }
}
