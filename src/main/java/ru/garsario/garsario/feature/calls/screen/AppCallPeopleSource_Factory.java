/*
 * Constructs AppCallPeopleSource from four collaborators: an AuthRepository, a UsersRepository, a
 * ChatsDao and ContactNames. The factory keeps one provider per collaborator, and because the
 * constructor is private it can only be made through create. Each get resolves all four providers
 * in declaration order and passes the results to newInstance, which invokes the
 * AppCallPeopleSource constructor.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class AppCallPeopleSource_Factory implements Factory<AppCallPeopleSource> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatsDao> chatsProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private AppCallPeopleSource_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsDao> chatsProvider,
      Provider<ContactNames> contactNamesProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.chatsProvider = chatsProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  @Override
  public AppCallPeopleSource get() {
    // Every get builds a new AppCallPeopleSource; this class keeps no instance between calls, and
    // the argument order must match the constructor's (auth, users, chats, contactNames).
    return newInstance(authProvider.get(), usersProvider.get(), chatsProvider.get(), contactNamesProvider.get());
  }

  public static AppCallPeopleSource_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsDao> chatsProvider,
      Provider<ContactNames> contactNamesProvider) {
    return new AppCallPeopleSource_Factory(authProvider, usersProvider, chatsProvider, contactNamesProvider);
  }

  /**
   * Static entry taking already-resolved dependencies, so an AppCallPeopleSource can be built
   * without any providers.
   */
  public static AppCallPeopleSource newInstance(AuthRepository auth, UsersRepository users,
      ChatsDao chats, ContactNames contactNames) {
    return new AppCallPeopleSource(auth, users, chats, contactNames);
  }
}
