/*
 * Creates FamiliesHubViewModel from a single FamiliesRepository provider, resolving the repository
 * again on each get() and passing it to newInstance.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;

public final class FamiliesHubViewModel_Factory implements Factory<FamiliesHubViewModel> {
  private final Provider<FamiliesRepository> repoProvider;

  private FamiliesHubViewModel_Factory(Provider<FamiliesRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public FamiliesHubViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static FamiliesHubViewModel_Factory create(Provider<FamiliesRepository> repoProvider) {
    return new FamiliesHubViewModel_Factory(repoProvider);
  }

  /**
   * Lets callers that already hold a repository build the view model without going through a
   * provider.
   */
  public static FamiliesHubViewModel newInstance(FamiliesRepository repo) {
    return new FamiliesHubViewModel(repo);
  }
}
