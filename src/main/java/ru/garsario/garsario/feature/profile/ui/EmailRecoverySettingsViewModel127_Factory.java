/*
 * Creates EmailRecoverySettingsViewModel127 from an EmailRecoveryRepository127 taken from a
 * provider. create keeps the provider, and get reads it on every call and hands it to newInstance,
 * which invokes the single-argument constructor.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository127;

public final class EmailRecoverySettingsViewModel127_Factory implements Factory<EmailRecoverySettingsViewModel127> {
  private final Provider<EmailRecoveryRepository127> repositoryProvider;

  private EmailRecoverySettingsViewModel127_Factory(
      Provider<EmailRecoveryRepository127> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EmailRecoverySettingsViewModel127 get() {
    // Nothing is cached here: each call builds a new view model around whatever repository the
    // provider returns.
    return newInstance(repositoryProvider.get());
  }

  public static EmailRecoverySettingsViewModel127_Factory create(
      Provider<EmailRecoveryRepository127> repositoryProvider) {
    return new EmailRecoverySettingsViewModel127_Factory(repositoryProvider);
  }

  /**
   * Static, so the view model can be built directly from a repository without a Provider.
   */
  public static EmailRecoverySettingsViewModel127 newInstance(
      EmailRecoveryRepository127 repository) {
    return new EmailRecoverySettingsViewModel127(repository);
  }
}
