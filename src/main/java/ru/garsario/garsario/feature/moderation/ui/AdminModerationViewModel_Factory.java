/*
 * Creates AdminModerationViewModel instances for Dagger. Each get takes the ModerationRepository
 * from a provider and passes it to newInstance, which calls the one-argument constructor.
 */
package ru.garsario.garsario.feature.moderation.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.moderation.data.ModerationRepository;

public final class AdminModerationViewModel_Factory implements Factory<AdminModerationViewModel> {
  private final Provider<ModerationRepository> repoProvider;

  private AdminModerationViewModel_Factory(Provider<ModerationRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public AdminModerationViewModel get() {
    // Whether view models share one repository depends on the provider's binding scope, not on
    // this class.
    return newInstance(repoProvider.get());
  }

  public static AdminModerationViewModel_Factory create(
      Provider<ModerationRepository> repoProvider) {
    return new AdminModerationViewModel_Factory(repoProvider);
  }

  public static AdminModerationViewModel newInstance(ModerationRepository repo) {
    return new AdminModerationViewModel(repo);
  }
}
