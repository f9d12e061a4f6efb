/*
 * Builds ChatInfoViewModel from a ChatInfoRoute chosen by the caller plus nine dependencies held
 * as providers. Unlike the other factories here it does not implement Factory, since get needs the
 * route as an argument; ChatInfoViewModel_Factory_Impl wraps it to serve the
 * ChatInfoViewModel.Factory interface. Providers are resolved anew on every get, never at
 * construction.
 */
package ru.garsario.garsario.feature.chats.ui.info;

import android.content.Context;

import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.app.nav.ChatInfoRoute;
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.families.ui.CrestImagePreparer;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class ChatInfoViewModel_Factory {
  /**
   * Each provider field supplies one constructor argument; none is read until get runs.
   */
  private final Provider<ChatScreenGateway> gwProvider;

  private final Provider<ChatInfoRepository> repoProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<MediaFavorites> mediaFavoritesProvider;

  private final Provider<CrestImagePreparer> crestProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  /**
   * Private: instances come from create, which only stores the providers.
   */
  private ChatInfoViewModel_Factory(Provider<ChatScreenGateway> gwProvider,
      Provider<ChatInfoRepository> repoProvider, Provider<ChatListRepository> chatListProvider,
      Provider<UsersRepository> usersProvider, Provider<MediaFavorites> mediaFavoritesProvider,
      Provider<CrestImagePreparer> crestProvider, Provider<ContactNames> contactNamesProvider,
      Provider<Context> contextProvider, Provider<CoroutineScope> appScopeProvider) {
    this.gwProvider = gwProvider;
    this.repoProvider = repoProvider;
    this.chatListProvider = chatListProvider;
    this.usersProvider = usersProvider;
    this.mediaFavoritesProvider = mediaFavoritesProvider;
    this.crestProvider = crestProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.contextProvider = contextProvider;
    this.appScopeProvider = appScopeProvider;
  }

  /**
   * Fetches every provider in the constructor's parameter order and pairs the results with the
   * route; two calls with the same route still yield two distinct view models, and a provider that
   * throws stops the build before the constructor runs.
   */
  public ChatInfoViewModel get(ChatInfoRoute route) {
    return newInstance(route, gwProvider.get(), repoProvider.get(), chatListProvider.get(), usersProvider.get(), mediaFavoritesProvider.get(), crestProvider.get(), contactNamesProvider.get(), contextProvider.get(), appScopeProvider.get());
  }

  /**
   * Nothing is resolved here, so the factory can be wired before any of the dependencies exist;
   * they are first needed when get runs.
   */
  public static ChatInfoViewModel_Factory create(Provider<ChatScreenGateway> gwProvider,
      Provider<ChatInfoRepository> repoProvider, Provider<ChatListRepository> chatListProvider,
      Provider<UsersRepository> usersProvider, Provider<MediaFavorites> mediaFavoritesProvider,
      Provider<CrestImagePreparer> crestProvider, Provider<ContactNames> contactNamesProvider,
      Provider<Context> contextProvider, Provider<CoroutineScope> appScopeProvider) {
    return new ChatInfoViewModel_Factory(gwProvider, repoProvider, chatListProvider, usersProvider, mediaFavoritesProvider, crestProvider, contactNamesProvider, contextProvider, appScopeProvider);
  }

  /**
   * The route comes first, matching the constructor; the nine other arguments follow in the order
   * the provider fields are declared.
   */
  public static ChatInfoViewModel newInstance(ChatInfoRoute route, ChatScreenGateway gw,
      ChatInfoRepository repo, ChatListRepository chatList, UsersRepository users,
      MediaFavorites mediaFavorites, CrestImagePreparer crest, ContactNames contactNames,
      Context context, CoroutineScope appScope) {
    return new ChatInfoViewModel(route, gw, repo, chatList, users, mediaFavorites, crest, contactNames, context, appScope);
  }
}
