/*
 * Builds ShareShortcuts objects from seven providers that are stored when the factory is made.
 * Callers get the factory through create. Each get call asks five providers for a value and wraps
 * the contact-names and auth providers in lazy handles. It then passes everything to newInstance,
 * which calls the ShareShortcuts constructor. newInstance can also be called directly by code that
 * already holds the dependencies.
 */
package ru.garsario.garsario.feature.share;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.push.NotificationAvatars;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ShareShortcuts_Factory implements Factory<ShareShortcuts> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<MessagesDao> daoProvider;

  private final Provider<NotificationAvatars> avatarsProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ShareShortcuts_Factory(Provider<Context> contextProvider,
      Provider<ChatListRepository> chatListProvider, Provider<MessagesDao> daoProvider,
      Provider<NotificationAvatars> avatarsProvider, Provider<ContactNames> contactNamesProvider,
      Provider<AuthRepository> authProvider, Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.chatListProvider = chatListProvider;
    this.daoProvider = daoProvider;
    this.avatarsProvider = avatarsProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ShareShortcuts get() {
    // DoubleCheck.lazy holds off creating ContactNames and AuthRepository until ShareShortcuts
    // first calls get on the handle, then caches that one value. Each get call here makes new
    // handles, so each ShareShortcuts has its own cache. The other providers are asked at once,
    // left to right in argument order.
    return newInstance(contextProvider.get(), chatListProvider.get(), daoProvider.get(), avatarsProvider.get(), DoubleCheck.lazy(contactNamesProvider), DoubleCheck.lazy(authProvider), scopeProvider.get());
  }

  // The constructor is private, so this is the only way to build the factory. It stores the
  // providers without calling any of them.
  public static ShareShortcuts_Factory create(Provider<Context> contextProvider,
      Provider<ChatListRepository> chatListProvider, Provider<MessagesDao> daoProvider,
      Provider<NotificationAvatars> avatarsProvider, Provider<ContactNames> contactNamesProvider,
      Provider<AuthRepository> authProvider, Provider<CoroutineScope> scopeProvider) {
    return new ShareShortcuts_Factory(contextProvider, chatListProvider, daoProvider, avatarsProvider, contactNamesProvider, authProvider, scopeProvider);
  }

  // Takes Lazy handles rather than plain values for contact names and auth, so a direct caller
  // must wrap those two itself.
  public static ShareShortcuts newInstance(Context context, ChatListRepository chatList,
      MessagesDao dao, NotificationAvatars avatars, Lazy<ContactNames> contactNames,
      Lazy<AuthRepository> auth, CoroutineScope scope) {
    return new ShareShortcuts(context, chatList, dao, avatars, contactNames, auth, scope);
  }
}
