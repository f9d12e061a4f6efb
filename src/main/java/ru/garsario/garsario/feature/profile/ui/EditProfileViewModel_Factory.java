/*
 * Constructs EditProfileViewModel for Dagger from an AuthRepository, a UsersRepository and an
 * AvatarUploader. create stores the three providers, and each get reads them and calls
 * newInstance. The scope of those bindings therefore decides whether view models share the same
 * instances.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.profile.data.AvatarUploader;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class EditProfileViewModel_Factory implements Factory<EditProfileViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<AvatarUploader> avatarsProvider;

  private EditProfileViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<AvatarUploader> avatarsProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.avatarsProvider = avatarsProvider;
  }

  @Override
  public EditProfileViewModel get() {
    // Providers are read in parameter order (auth, users, avatars), and every call returns a new
    // view model.
    return newInstance(authProvider.get(), usersProvider.get(), avatarsProvider.get());
  }

  public static EditProfileViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<AvatarUploader> avatarsProvider) {
    return new EditProfileViewModel_Factory(authProvider, usersProvider, avatarsProvider);
  }

  /**
   * Static entry point that skips the providers, for callers that already hold the three
   * dependencies.
   */
  public static EditProfileViewModel newInstance(AuthRepository auth, UsersRepository users,
      AvatarUploader avatars) {
    return new EditProfileViewModel(auth, users, avatars);
  }
}
