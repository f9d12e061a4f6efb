/*
 * Builds PollDetailsViewModel from a PollsRepository. get resolves the stored provider on every
 * call and passes the repository to newInstance, which calls the constructor. No instance is kept,
 * so each get returns a new view model.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.voting.data.PollsRepository;

public final class PollDetailsViewModel_Factory implements Factory<PollDetailsViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private PollDetailsViewModel_Factory(Provider<PollsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public PollDetailsViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static PollDetailsViewModel_Factory create(Provider<PollsRepository> repoProvider) {
    return new PollDetailsViewModel_Factory(repoProvider);
  }

  /**
   * Static path for callers that already hold a repository.
   */
  public static PollDetailsViewModel newInstance(PollsRepository repo) {
    return new PollDetailsViewModel(repo);
  }
}
