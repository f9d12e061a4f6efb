/*
 * Assembles ChatNotifications from eight collaborators: a Context, NotificationChannels,
 * ChatListRepository, OpenChats, NotificationAvatars, ContactNameLookup, AppVisibility and a
 * CoroutineScope. create captures one provider for each of them. get resolves every provider on
 * each call and hands the results by position to newInstance, which runs the constructor. No
 * dependency is deferred or cached in this factory.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.OpenChats;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;

public final class ChatNotifications_Factory implements Factory<ChatNotifications> {
  private final Provider<Context> contextProvider;

  private final Provider<NotificationChannels> channelsProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<OpenChats> openProvider;

  private final Provider<NotificationAvatars> avatarsProvider;

  private final Provider<ContactNameLookup> namesProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ChatNotifications_Factory(Provider<Context> contextProvider,
      Provider<NotificationChannels> channelsProvider, Provider<ChatListRepository> chatsProvider,
      Provider<OpenChats> openProvider, Provider<NotificationAvatars> avatarsProvider,
      Provider<ContactNameLookup> namesProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.channelsProvider = channelsProvider;
    this.chatsProvider = chatsProvider;
    this.openProvider = openProvider;
    this.avatarsProvider = avatarsProvider;
    this.namesProvider = namesProvider;
    this.visibilityProvider = visibilityProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ChatNotifications get() {
    // All eight providers are resolved before construction, so a failure in any of them stops
    // ChatNotifications from being built. Whether collaborators such as AppVisibility are shared
    // between instances depends on how their providers are scoped.
    return newInstance(contextProvider.get(), channelsProvider.get(), chatsProvider.get(), openProvider.get(), avatarsProvider.get(), namesProvider.get(), visibilityProvider.get(), scopeProvider.get());
  }

  public static ChatNotifications_Factory create(Provider<Context> contextProvider,
      Provider<NotificationChannels> channelsProvider, Provider<ChatListRepository> chatsProvider,
      Provider<OpenChats> openProvider, Provider<NotificationAvatars> avatarsProvider,
      Provider<ContactNameLookup> namesProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ChatNotifications_Factory(contextProvider, channelsProvider, chatsProvider, openProvider, avatarsProvider, namesProvider, visibilityProvider, scopeProvider);
  }

  /**
   * The argument order must line up with the ChatNotifications constructor. Two parameters of the
   * same type, such as the repository types, would not be caught by the compiler if they were
   * swapped, which matters when this list is changed.
   */
  public static ChatNotifications newInstance(Context context, NotificationChannels channels,
      ChatListRepository chats, OpenChats open, NotificationAvatars avatars,
      ContactNameLookup names, AppVisibility visibility, CoroutineScope scope) {
    return new ChatNotifications(context, channels, chats, open, avatars, names, visibility, scope);
  }
}
