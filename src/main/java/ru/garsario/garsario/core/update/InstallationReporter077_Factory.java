/*
 * Creates InstallationReporter077 objects for Dagger from a Context, a TokenStorage and an
 * AuthRepository. The first two are read from their providers on every get() call. The repository
 * is not fetched then: it is wrapped in a Lazy, so the reporter resolves it only when it first
 * asks for it.
 */
package ru.garsario.garsario.core.update;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class InstallationReporter077_Factory implements Factory<InstallationReporter077> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private InstallationReporter077_Factory(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
  }

  @Override
  public InstallationReporter077 get() {
    // DoubleCheck.lazy makes the first get() on the Lazy fetch the repository and later calls
    // return that same object; each reporter gets its own Lazy.
    return newInstance(contextProvider.get(), tokensProvider.get(), DoubleCheck.lazy(authProvider));
  }

  public static InstallationReporter077_Factory create(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider) {
    return new InstallationReporter077_Factory(contextProvider, tokensProvider, authProvider);
  }

  public static InstallationReporter077 newInstance(Context context, TokenStorage tokens,
      Lazy<AuthRepository> auth) {
    return new InstallationReporter077(context, tokens, auth);
  }
}
