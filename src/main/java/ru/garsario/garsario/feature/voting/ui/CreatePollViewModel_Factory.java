/*
 * Builds CreatePollViewModel from a PollsRepository and the ActiveFamily value. create captures
 * both providers. Each get resolves both and hands them to newInstance, which invokes the
 * constructor. Nothing is cached, so every get call yields a new view model object.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.voting.data.PollsRepository;

public final class CreatePollViewModel_Factory implements Factory<CreatePollViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private CreatePollViewModel_Factory(Provider<PollsRepository> repoProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public CreatePollViewModel get() {
    return newInstance(repoProvider.get(), activeFamilyProvider.get());
  }

  public static CreatePollViewModel_Factory create(Provider<PollsRepository> repoProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    return new CreatePollViewModel_Factory(repoProvider, activeFamilyProvider);
  }

  /**
   * Static construction path taking ready values, in the order repository then active family.
   */
  public static CreatePollViewModel newInstance(PollsRepository repo, ActiveFamily activeFamily) {
    return new CreatePollViewModel(repo, activeFamily);
  }
}
