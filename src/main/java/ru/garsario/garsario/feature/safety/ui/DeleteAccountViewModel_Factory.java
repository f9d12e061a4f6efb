/*
 * Builds DeleteAccountViewModel objects from a SafetyRepository and a CoroutineScope, both
 * resolved from providers on every get().
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.safety.data.SafetyRepository;

public final class DeleteAccountViewModel_Factory implements Factory<DeleteAccountViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private DeleteAccountViewModel_Factory(Provider<SafetyRepository> safetyProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.safetyProvider = safetyProvider;
    // The scope is handled like any other dependency: the factory neither creates nor cancels it,
    // and simply passes along what the provider supplies.
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public DeleteAccountViewModel get() {
    // Safety is resolved first and appScope second, matching the constructor. Each call returns a
    // new view model because nothing is cached.
    return newInstance(safetyProvider.get(), appScopeProvider.get());
  }

  public static DeleteAccountViewModel_Factory create(Provider<SafetyRepository> safetyProvider,
      Provider<CoroutineScope> appScopeProvider) {
    return new DeleteAccountViewModel_Factory(safetyProvider, appScopeProvider);
  }

  /**
   * Builds directly from a repository and scope the caller already holds.
   */
  public static DeleteAccountViewModel newInstance(SafetyRepository safety,
      CoroutineScope appScope) {
    return new DeleteAccountViewModel(safety, appScope);
  }
}
