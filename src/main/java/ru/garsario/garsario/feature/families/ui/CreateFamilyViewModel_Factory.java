/*
 * Constructs CreateFamilyViewModel from a FamiliesRepository and an AuthRepository, each taken
 * from its own provider. create() stores the two providers, and get() resolves both for every view
 * model it builds.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

public final class CreateFamilyViewModel_Factory implements Factory<CreateFamilyViewModel> {
  private final Provider<FamiliesRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  private CreateFamilyViewModel_Factory(Provider<FamiliesRepository> repoProvider,
      Provider<AuthRepository> authProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
  }

  @Override
  public CreateFamilyViewModel get() {
    // The repository is fetched before the auth repository, matching the order of the constructor
    // parameters.
    return newInstance(repoProvider.get(), authProvider.get());
  }

  public static CreateFamilyViewModel_Factory create(Provider<FamiliesRepository> repoProvider,
      Provider<AuthRepository> authProvider) {
    return new CreateFamilyViewModel_Factory(repoProvider, authProvider);
  }

  /**
   * Builds the view model directly from resolved values and does not check them for null.
   */
  public static CreateFamilyViewModel newInstance(FamiliesRepository repo, AuthRepository auth) {
    return new CreateFamilyViewModel(repo, auth);
  }
}
