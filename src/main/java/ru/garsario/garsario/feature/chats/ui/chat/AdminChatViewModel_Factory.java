/*
 * Builds AdminChatViewModel objects for Dagger from one ChatListRepository provider. create wraps
 * the provider, get asks it for a repository on each call, and newInstance passes that repository
 * to the constructor.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;

public final class AdminChatViewModel_Factory implements Factory<AdminChatViewModel> {
  private final Provider<ChatListRepository> chatListProvider;

  private AdminChatViewModel_Factory(Provider<ChatListRepository> chatListProvider) {
    this.chatListProvider = chatListProvider;
  }

  @Override
  public AdminChatViewModel get() {
    // The repository is fetched per call, so its lifetime follows the provider's binding rather
    // than this factory.
    return newInstance(chatListProvider.get());
  }

  public static AdminChatViewModel_Factory create(Provider<ChatListRepository> chatListProvider) {
    return new AdminChatViewModel_Factory(chatListProvider);
  }

  public static AdminChatViewModel newInstance(ChatListRepository chatList) {
    return new AdminChatViewModel(chatList);
  }
}
