/*
 * Creates ReportViewModel instances from a SafetyRepository, a ReportedContent and an
 * AuthRepository, resolved from their providers on each get().
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;

public final class ReportViewModel_Factory implements Factory<ReportViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * Private, so instances come only from create(), which stores the three providers as given.
   */
  private ReportViewModel_Factory(Provider<SafetyRepository> safetyProvider,
      Provider<ReportedContent> reportedProvider, Provider<AuthRepository> authProvider) {
    this.safetyProvider = safetyProvider;
    this.reportedProvider = reportedProvider;
    this.authProvider = authProvider;
  }

  @Override
  public ReportViewModel get() {
    // Providers are resolved in the order safety, reported, auth, matching the constructor. Each
    // call returns a new view model because nothing is cached here.
    return newInstance(safetyProvider.get(), reportedProvider.get(), authProvider.get());
  }

  public static ReportViewModel_Factory create(Provider<SafetyRepository> safetyProvider,
      Provider<ReportedContent> reportedProvider, Provider<AuthRepository> authProvider) {
    return new ReportViewModel_Factory(safetyProvider, reportedProvider, authProvider);
  }

  /**
   * Builds directly from resolved objects without using the providers. The argument order must
   * stay in step with the ReportViewModel constructor.
   */
  public static ReportViewModel newInstance(SafetyRepository safety, ReportedContent reported,
      AuthRepository auth) {
    return new ReportViewModel(safety, reported, auth);
  }
}
