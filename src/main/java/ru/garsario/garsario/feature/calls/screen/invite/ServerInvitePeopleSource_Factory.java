/*
 * Creates ServerInvitePeopleSource from the auth repository, the users repository and the invite
 * history API. The factory holds one provider per dependency. get() resolves all three in that
 * order and hands them to newInstance, which calls the constructor, so every call yields a new
 * source object.
 */
package ru.garsario.garsario.feature.calls.screen.invite;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ServerInvitePeopleSource_Factory implements Factory<ServerInvitePeopleSource> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<InviteHistoryApi> historyProvider;

  private ServerInvitePeopleSource_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<InviteHistoryApi> historyProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.historyProvider = historyProvider;
  }

  @Override
  public ServerInvitePeopleSource get() {
    // Nothing is cached here, so repeated get() calls build separate sources. The repositories and
    // API they receive may still be shared if their providers are scoped.
    return newInstance(authProvider.get(), usersProvider.get(), historyProvider.get());
  }

  public static ServerInvitePeopleSource_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<InviteHistoryApi> historyProvider) {
    return new ServerInvitePeopleSource_Factory(authProvider, usersProvider, historyProvider);
  }

  // The order auth, users, history must match the ServerInvitePeopleSource constructor, because
  // the values are passed by position.
  public static ServerInvitePeopleSource newInstance(AuthRepository auth, UsersRepository users,
      InviteHistoryApi history) {
    return new ServerInvitePeopleSource(auth, users, history);
  }
}
