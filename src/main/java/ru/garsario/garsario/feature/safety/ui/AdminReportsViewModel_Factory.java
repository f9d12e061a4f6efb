/*
 * Creates AdminReportsViewModel instances, each wired to the SafetyRepository that its provider
 * returns at the time get() is called.
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.safety.data.SafetyRepository;

public final class AdminReportsViewModel_Factory implements Factory<AdminReportsViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private AdminReportsViewModel_Factory(Provider<SafetyRepository> safetyProvider) {
    this.safetyProvider = safetyProvider;
  }

  @Override
  public AdminReportsViewModel get() {
    // Nothing is cached here, so two calls give two view models, and whether they share a
    // repository depends on the provider.
    return newInstance(safetyProvider.get());
  }

  public static AdminReportsViewModel_Factory create(Provider<SafetyRepository> safetyProvider) {
    return new AdminReportsViewModel_Factory(safetyProvider);
  }

  /**
   * Builds from an already-resolved repository, skipping the provider.
   */
  public static AdminReportsViewModel newInstance(SafetyRepository safety) {
    return new AdminReportsViewModel(safety);
  }
}
