/*
 * Builds MessageSearchViewModel from the chats API, the chat list repository and the saved state
 * handle. create() stores the three providers. get() resolves all three on each call and passes
 * them through newInstance. No dependency is Lazy, so each one must be available when the view
 * model is built.
 */
package ru.garsario.garsario.feature.chats.ui.search;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;

public final class MessageSearchViewModel_Factory implements Factory<MessageSearchViewModel> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private MessageSearchViewModel_Factory(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.apiProvider = apiProvider;
    this.chatsProvider = chatsProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public MessageSearchViewModel get() {
    // Argument order must match the constructor: api, then chats, then savedState. A new view
    // model is built on every call.
    return newInstance(apiProvider.get(), chatsProvider.get(), savedStateProvider.get());
  }

  public static MessageSearchViewModel_Factory create(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new MessageSearchViewModel_Factory(apiProvider, chatsProvider, savedStateProvider);
  }

  /**
   * Lets a caller build the view model directly from the three objects, without going through
   * providers.
   */
  public static MessageSearchViewModel newInstance(ChatsApi api, ChatListRepository chats,
      SavedStateHandle savedState) {
    return new MessageSearchViewModel(api, chats, savedState);
  }
}
