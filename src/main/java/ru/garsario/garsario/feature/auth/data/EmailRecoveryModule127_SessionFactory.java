/*
 * Supplies the RecoverySession127 binding by obtaining an InstalledRecoverySession127 and passing
 * it through the module's session method. Consumers therefore depend on the RecoverySession127
 * type, while the installed session is built by its own factory.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class EmailRecoveryModule127_SessionFactory implements Factory<RecoverySession127> {
  private final Provider<InstalledRecoverySession127> installedProvider;

  private EmailRecoveryModule127_SessionFactory(
      Provider<InstalledRecoverySession127> installedProvider) {
    this.installedProvider = installedProvider;
  }

  @Override
  public RecoverySession127 get() {
    return session(installedProvider.get());
  }

  public static EmailRecoveryModule127_SessionFactory create(
      Provider<InstalledRecoverySession127> installedProvider) {
    return new EmailRecoveryModule127_SessionFactory(installedProvider);
  }

  public static RecoverySession127 session(InstalledRecoverySession127 installed) {
    // A null result from the module's session method is rejected with an exception instead of
    // being handed to consumers.
    return Preconditions.checkNotNullFromProvides(EmailRecoveryModule127.INSTANCE.session(installed));
  }
}
