/*
 * Produces FindFamilyViewModel from one FamiliesRepository provider. The repository is resolved on
 * each get() and passed to the constructor through newInstance.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;

public final class FindFamilyViewModel_Factory implements Factory<FindFamilyViewModel> {
  private final Provider<FamiliesRepository> repoProvider;

  private FindFamilyViewModel_Factory(Provider<FamiliesRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public FindFamilyViewModel get() {
    return newInstance(repoProvider.get());
  }

  /**
   * Only wraps the provider; nothing is resolved until get() runs.
   */
  public static FindFamilyViewModel_Factory create(Provider<FamiliesRepository> repoProvider) {
    return new FindFamilyViewModel_Factory(repoProvider);
  }

  public static FindFamilyViewModel newInstance(FamiliesRepository repo) {
    return new FindFamilyViewModel(repo);
  }
}
