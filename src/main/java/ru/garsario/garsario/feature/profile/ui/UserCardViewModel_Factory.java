/*
 * Builds a UserCardViewModel from users, chat list, call and auth dependencies. create keeps the
 * four providers. get draws one value from each and forwards them to newInstance, which runs the
 * view model constructor, so each get call returns a new object.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class UserCardViewModel_Factory implements Factory<UserCardViewModel> {
  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<AuthRepository> authProvider;

  private UserCardViewModel_Factory(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<CallApi> callsProvider,
      Provider<AuthRepository> authProvider) {
    this.usersProvider = usersProvider;
    this.chatsProvider = chatsProvider;
    this.callsProvider = callsProvider;
    this.authProvider = authProvider;
  }

  @Override
  public UserCardViewModel get() {
    // Provider order is users, chats, calls, auth, matching newInstance. The four types differ, so
    // a reordering mistake is a compile error.
    return newInstance(usersProvider.get(), chatsProvider.get(), callsProvider.get(), authProvider.get());
  }

  public static UserCardViewModel_Factory create(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<CallApi> callsProvider,
      Provider<AuthRepository> authProvider) {
    return new UserCardViewModel_Factory(usersProvider, chatsProvider, callsProvider, authProvider);
  }

  public static UserCardViewModel newInstance(UsersRepository users, ChatListRepository chats,
      CallApi calls, AuthRepository auth) {
    // newInstance needs no providers, so callers that already hold the dependencies can build the
    // view model directly.
    return new UserCardViewModel(users, chats, calls, auth);
  }
}
