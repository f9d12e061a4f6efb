/*
 * Builds ContactActions from a chat-list repository and a call API. create stores the two
 * providers, and each get() resolves both and hands them to newInstance, which always constructs a
 * new object.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;

/**
 * Holds no cached ContactActions; instance sharing, if any, comes from the provider scopes or the
 * caller.
 */
public final class ContactActions_Factory implements Factory<ContactActions> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<CallApi> callsProvider;

  private ContactActions_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<CallApi> callsProvider) {
    this.chatsProvider = chatsProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public ContactActions get() {
    // Chats are resolved before calls because arguments are evaluated left to right.
    return newInstance(chatsProvider.get(), callsProvider.get());
  }

  public static ContactActions_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<CallApi> callsProvider) {
    return new ContactActions_Factory(chatsProvider, callsProvider);
  }

  /**
   * Lets callers that already hold the dependencies build ContactActions without any providers.
   */
  public static ContactActions newInstance(ChatListRepository chats, CallApi calls) {
    return new ContactActions(chats, calls);
  }
}
