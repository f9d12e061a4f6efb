/*
 * Builds GlobalSearch093ViewModel objects from eight providers: the chats API, the chat list,
 * contacts, contact actions, the recent-search store, authentication, token storage and an Android
 * Context. Each get call reads every provider once, in field order, and hands the results to
 * newInstance, which calls the view model constructor. The recent store argument has the type that
 * GlobalSearch093RecentStore_Factory in this package builds. TokenStorage is requested both here
 * and by that store, and its binding decides whether they share one instance.
 */
package ru.garsario.garsario.ui.search;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.contacts.data.ContactActions;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;

public final class GlobalSearch093ViewModel_Factory implements Factory<GlobalSearch093ViewModel> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ContactsRepository> contactsProvider;

  private final Provider<ContactActions> actionsProvider;

  /**
   * The view model gets the recent store through this provider rather than building one itself, so
   * the store's own disk and token dependencies are settled by the store's binding.
   */
  private final Provider<GlobalSearch093RecentStore> recentStoreProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<TokenStorage> tokensProvider;

  /**
   * Which Context instance arrives is decided by the binding behind this provider, not by this
   * factory.
   */
  private final Provider<Context> contextProvider;

  private GlobalSearch093ViewModel_Factory(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider, Provider<ContactsRepository> contactsProvider,
      Provider<ContactActions> actionsProvider,
      Provider<GlobalSearch093RecentStore> recentStoreProvider,
      Provider<AuthRepository> authProvider, Provider<TokenStorage> tokensProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.chatsProvider = chatsProvider;
    this.contactsProvider = contactsProvider;
    this.actionsProvider = actionsProvider;
    this.recentStoreProvider = recentStoreProvider;
    this.authProvider = authProvider;
    this.tokensProvider = tokensProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GlobalSearch093ViewModel get() {
    // Nothing is cached, so each call creates a new view model and asks all eight providers again.
    return newInstance(apiProvider.get(), chatsProvider.get(), contactsProvider.get(), actionsProvider.get(), recentStoreProvider.get(), authProvider.get(), tokensProvider.get(), contextProvider.get());
  }

  /**
   * Only wraps the providers in a new factory; nothing is resolved until get is called.
   */
  public static GlobalSearch093ViewModel_Factory create(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider, Provider<ContactsRepository> contactsProvider,
      Provider<ContactActions> actionsProvider,
      Provider<GlobalSearch093RecentStore> recentStoreProvider,
      Provider<AuthRepository> authProvider, Provider<TokenStorage> tokensProvider,
      Provider<Context> contextProvider) {
    return new GlobalSearch093ViewModel_Factory(apiProvider, chatsProvider, contactsProvider, actionsProvider, recentStoreProvider, authProvider, tokensProvider, contextProvider);
  }

  /**
   * Passes the arguments straight through, in the same order, to the view model's constructor.
   */
  public static GlobalSearch093ViewModel newInstance(ChatsApi api, ChatListRepository chats,
      ContactsRepository contacts, ContactActions actions, GlobalSearch093RecentStore recentStore,
      AuthRepository auth, TokenStorage tokens, Context context) {
    return new GlobalSearch093ViewModel(api, chats, contacts, actions, recentStore, auth, tokens, context);
  }
}
