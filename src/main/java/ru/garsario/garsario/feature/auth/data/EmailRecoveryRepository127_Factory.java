/*
 * Creates EmailRecoveryRepository127 from an EmailRecoveryApi127 and a RecoverySession127, the two
 * types that the EmailRecoveryModule127 api and session factories produce. get() resolves both
 * through providers, while newInstance accepts ready-made values.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EmailRecoveryRepository127_Factory implements Factory<EmailRecoveryRepository127> {
  private final Provider<EmailRecoveryApi127> apiProvider;

  private final Provider<RecoverySession127> sessionProvider;

  private EmailRecoveryRepository127_Factory(Provider<EmailRecoveryApi127> apiProvider,
      Provider<RecoverySession127> sessionProvider) {
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public EmailRecoveryRepository127 get() {
    // Both providers are asked on every call and a new repository is built each time, because this
    // class caches nothing.
    return newInstance(apiProvider.get(), sessionProvider.get());
  }

  public static EmailRecoveryRepository127_Factory create(Provider<EmailRecoveryApi127> apiProvider,
      Provider<RecoverySession127> sessionProvider) {
    return new EmailRecoveryRepository127_Factory(apiProvider, sessionProvider);
  }

  public static EmailRecoveryRepository127 newInstance(EmailRecoveryApi127 api,
      RecoverySession127 session) {
    return new EmailRecoveryRepository127(api, session);
  }
}
