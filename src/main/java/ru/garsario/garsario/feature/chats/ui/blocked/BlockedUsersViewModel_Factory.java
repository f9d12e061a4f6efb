/*
 * Builds BlockedUsersViewModel objects for Dagger. create stores two providers, and each get call
 * asks both for a ChatsApi and a ChatListRepository and hands them to newInstance, which calls the
 * constructor. Each call yields a new view model.
 */
package ru.garsario.garsario.feature.chats.ui.blocked;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;

public final class BlockedUsersViewModel_Factory implements Factory<BlockedUsersViewModel> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private BlockedUsersViewModel_Factory(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider) {
    this.apiProvider = apiProvider;
    this.chatsProvider = chatsProvider;
  }

  @Override
  public BlockedUsersViewModel get() {
    // The providers are asked only here, not in the constructor, so each call gets whatever
    // instance its provider yields at that moment.
    return newInstance(apiProvider.get(), chatsProvider.get());
  }

  public static BlockedUsersViewModel_Factory create(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider) {
    return new BlockedUsersViewModel_Factory(apiProvider, chatsProvider);
  }

  public static BlockedUsersViewModel newInstance(ChatsApi api, ChatListRepository chats) {
    return new BlockedUsersViewModel(api, chats);
  }
}
