/*
 * Builds KinRepository objects for the Dagger graph. create stores five providers, and each get
 * call asks every provider for its current value and hands the five values to newInstance, which
 * calls the repository constructor. get reads the providers on every call and keeps nothing, so
 * whether a dependency object is shared between repositories is decided by the providers given to
 * create.
 */
package ru.garsario.garsario.feature.tree.family.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class KinRepository_Factory implements Factory<KinRepository> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private KinRepository_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsApi> chatsApiProvider,
      Provider<ChatListRepository> chatListProvider, Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.chatListProvider = chatListProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public KinRepository get() {
    // Java evaluates these arguments left to right, so the providers are asked in the order auth,
    // users, chats API, chat list, scope. If one of them throws, no repository is built and the
    // later providers are never asked.
    return newInstance(authProvider.get(), usersProvider.get(), chatsApiProvider.get(), chatListProvider.get(), scopeProvider.get());
  }

  public static KinRepository_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsApi> chatsApiProvider,
      Provider<ChatListRepository> chatListProvider, Provider<CoroutineScope> scopeProvider) {
    return new KinRepository_Factory(authProvider, usersProvider, chatsApiProvider, chatListProvider, scopeProvider);
  }

  /**
   * Static, so callers that already hold the five dependencies can build a repository without any
   * providers. The arguments reach the constructor in the same order.
   */
  public static KinRepository newInstance(AuthRepository auth, UsersRepository users,
      ChatsApi chatsApi, ChatListRepository chatList, CoroutineScope scope) {
    return new KinRepository(auth, users, chatsApi, chatList, scope);
  }
}
