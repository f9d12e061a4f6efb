/*
 * Builds an AvatarUploader from an Android Context, a UsersRepository, a CoroutineScope and a
 * CoroutineDispatcher, each taken from a Dagger Provider. create stores the providers, and each
 * get reads all four and passes them to newInstance, which calls the constructor in that same
 * order.
 */
package ru.garsario.garsario.feature.profile.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class AvatarUploader_Factory implements Factory<AvatarUploader> {
  private final Provider<Context> contextProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * The dispatcher passed as the constructor's io argument. It is a separate binding from the
   * scope provider above.
   */
  private final Provider<CoroutineDispatcher> ioProvider;

  private AvatarUploader_Factory(Provider<Context> contextProvider,
      Provider<UsersRepository> usersProvider, Provider<CoroutineScope> scopeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.usersProvider = usersProvider;
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public AvatarUploader get() {
    // A new AvatarUploader is built on every call; this class keeps no instance between calls.
    return newInstance(contextProvider.get(), usersProvider.get(), scopeProvider.get(), ioProvider.get());
  }

  public static AvatarUploader_Factory create(Provider<Context> contextProvider,
      Provider<UsersRepository> usersProvider, Provider<CoroutineScope> scopeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new AvatarUploader_Factory(contextProvider, usersProvider, scopeProvider, ioProvider);
  }

  /**
   * Static, so callers that already hold the four dependencies can construct an uploader without
   * providers.
   */
  public static AvatarUploader newInstance(Context context, UsersRepository users,
      CoroutineScope scope, CoroutineDispatcher io) {
    return new AvatarUploader(context, users, scope, io);
  }
}
