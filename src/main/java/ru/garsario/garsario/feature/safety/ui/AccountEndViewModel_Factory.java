/*
 * Produces AccountEndViewModel instances from an AuthRepository and a SafetyRepository, each
 * resolved from its provider on every get().
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;

public final class AccountEndViewModel_Factory implements Factory<AccountEndViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<SafetyRepository> safetyProvider;

  private AccountEndViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<SafetyRepository> safetyProvider) {
    this.authProvider = authProvider;
    this.safetyProvider = safetyProvider;
  }

  @Override
  public AccountEndViewModel get() {
    // Auth is resolved before safety, matching the constructor's parameter order. The factory
    // keeps no view model, so every call yields a fresh one.
    return newInstance(authProvider.get(), safetyProvider.get());
  }

  public static AccountEndViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<SafetyRepository> safetyProvider) {
    return new AccountEndViewModel_Factory(authProvider, safetyProvider);
  }

  /**
   * Direct construction path that bypasses the providers for callers that already hold both
   * repositories.
   */
  public static AccountEndViewModel newInstance(AuthRepository auth, SafetyRepository safety) {
    return new AccountEndViewModel(auth, safety);
  }
}
