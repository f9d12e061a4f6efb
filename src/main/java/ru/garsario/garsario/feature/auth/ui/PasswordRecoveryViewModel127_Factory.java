/*
 * Builds PasswordRecoveryViewModel127 from a provider of EmailRecoveryRepository127. create stores
 * the provider, get() resolves it, and newInstance calls the constructor. This view model is what
 * PasswordRecoveryViewModel127_HiltModules.BindsModule binds into the ViewModel map.
 */
package ru.garsario.garsario.feature.auth.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository127;

public final class PasswordRecoveryViewModel127_Factory implements Factory<PasswordRecoveryViewModel127> {
  private final Provider<EmailRecoveryRepository127> repositoryProvider;

  private PasswordRecoveryViewModel127_Factory(
      Provider<EmailRecoveryRepository127> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PasswordRecoveryViewModel127 get() {
    // The repository is fetched and a new view model is built on each call.
    return newInstance(repositoryProvider.get());
  }

  public static PasswordRecoveryViewModel127_Factory create(
      Provider<EmailRecoveryRepository127> repositoryProvider) {
    return new PasswordRecoveryViewModel127_Factory(repositoryProvider);
  }

  public static PasswordRecoveryViewModel127 newInstance(EmailRecoveryRepository127 repository) {
    return new PasswordRecoveryViewModel127(repository);
  }
}
