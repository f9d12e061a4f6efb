/*
 * Builds TermsGateViewModel instances for Dagger. create() wraps three providers, and each get()
 * pulls a safety repository, an auth repository and an app scope from them and passes them to
 * newInstance().
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;

public final class TermsGateViewModel_Factory implements Factory<TermsGateViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private TermsGateViewModel_Factory(Provider<SafetyRepository> safetyProvider,
      Provider<AuthRepository> authProvider, Provider<CoroutineScope> appScopeProvider) {
    this.safetyProvider = safetyProvider;
    this.authProvider = authProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public TermsGateViewModel get() {
    // Arguments follow the constructor's parameter order, and nothing else checks that order.
    // Nothing is cached, so every call builds a new view model.
    return newInstance(safetyProvider.get(), authProvider.get(), appScopeProvider.get());
  }

  public static TermsGateViewModel_Factory create(Provider<SafetyRepository> safetyProvider,
      Provider<AuthRepository> authProvider, Provider<CoroutineScope> appScopeProvider) {
    return new TermsGateViewModel_Factory(safetyProvider, authProvider, appScopeProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build the view model directly, without
   * going through providers.
   */
  public static TermsGateViewModel newInstance(SafetyRepository safety, AuthRepository auth,
      CoroutineScope appScope) {
    return new TermsGateViewModel(safety, auth, appScope);
  }
}
