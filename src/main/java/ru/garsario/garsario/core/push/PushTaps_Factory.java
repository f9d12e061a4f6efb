/*
 * Builds PushTaps objects for Dagger from navigation requests, the chat list repository, open
 * chats, chat notifications, a coroutine scope and the push target loader. get resolves all six
 * providers eagerly and in parameter order, then newInstance passes them to the constructor, so
 * each call yields a new object.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.app.nav.NavRequests;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.OpenChats;

public final class PushTaps_Factory implements Factory<PushTaps> {
  private final Provider<NavRequests> navProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<OpenChats> openChatsProvider;

  private final Provider<ChatNotifications> notificationsProvider;

  /**
   * Supplies whatever CoroutineScope binding the graph holds. The factory passes it through
   * unchanged and neither creates nor cancels it.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<PushTargetLoader076> targetProvider;

  /**
   * Stores the providers only; nothing is resolved until get.
   */
  private PushTaps_Factory(Provider<NavRequests> navProvider,
      Provider<ChatListRepository> chatsProvider,
      Provider<OpenChats> openChatsProvider,
      Provider<ChatNotifications> notificationsProvider,
      Provider<CoroutineScope> scopeProvider,
      Provider<PushTargetLoader076> targetProvider) {
    this.navProvider = navProvider;
    this.chatsProvider = chatsProvider;
    this.openChatsProvider = openChatsProvider;
    this.notificationsProvider = notificationsProvider;
    this.scopeProvider = scopeProvider;
    this.targetProvider = targetProvider;
  }

  @Override
  public PushTaps get() {
    // No provider here is wrapped in a Lazy. Constructing PushTaps therefore forces every
    // dependency, including the push target loader, to exist first.
    return newInstance(navProvider.get(), chatsProvider.get(), openChatsProvider.get(), notificationsProvider.get(), scopeProvider.get(), targetProvider.get());
  }

  public static PushTaps_Factory create(Provider<NavRequests> navProvider,
      Provider<ChatListRepository> chatsProvider, Provider<OpenChats> openChatsProvider,
      Provider<ChatNotifications> notificationsProvider, Provider<CoroutineScope> scopeProvider,
      Provider<PushTargetLoader076> targetProvider) {
    return new PushTaps_Factory(navProvider, chatsProvider, openChatsProvider, notificationsProvider, scopeProvider, targetProvider);
  }

  public static PushTaps newInstance(NavRequests nav, ChatListRepository chats,
      OpenChats openChats, ChatNotifications notifications, CoroutineScope scope,
      PushTargetLoader076 target) {
    return new PushTaps(nav, chats, openChats, notifications, scope, target);
  }
}
