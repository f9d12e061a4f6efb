/*
 * Builds InstalledRecoverySession127 from an AuthRepository and a TokenStorage. This ties the
 * recovery types to the same repository type that AuthRepository_Factory builds, which itself also
 * takes a TokenStorage. The resulting session is the input that
 * EmailRecoveryModule127_SessionFactory turns into a RecoverySession127.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;

public final class InstalledRecoverySession127_Factory implements Factory<InstalledRecoverySession127> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<TokenStorage> tokensProvider;

  private InstalledRecoverySession127_Factory(Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider) {
    this.authProvider = authProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public InstalledRecoverySession127 get() {
    // The auth provider is consulted before the token provider, and each get() produces a separate
    // session object.
    return newInstance(authProvider.get(), tokensProvider.get());
  }

  public static InstalledRecoverySession127_Factory create(Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider) {
    return new InstalledRecoverySession127_Factory(authProvider, tokensProvider);
  }

  public static InstalledRecoverySession127 newInstance(AuthRepository auth, TokenStorage tokens) {
    return new InstalledRecoverySession127(auth, tokens);
  }
}
