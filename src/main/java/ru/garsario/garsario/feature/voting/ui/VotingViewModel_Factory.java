/*
 * Builds VotingViewModel from five dependencies: polls repository, reads repository, section
 * proposals, auth repository and the active family. create stores one provider for each. Every get
 * call resolves all five and passes them to newInstance, which calls the constructor in that same
 * order. No instance is cached here, so each get produces a new view model.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.events.common.SectionProposals;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.voting.data.PollsRepository;

public final class VotingViewModel_Factory implements Factory<VotingViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<SectionProposals> proposalsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private VotingViewModel_Factory(Provider<PollsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.readsProvider = readsProvider;
    this.proposalsProvider = proposalsProvider;
    this.authProvider = authProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public VotingViewModel get() {
    // All five providers are queried on every call. Creating an expensive dependency therefore
    // repeats for each view model unless its provider hands back a shared one.
    return newInstance(repoProvider.get(), readsProvider.get(), proposalsProvider.get(), authProvider.get(), activeFamilyProvider.get());
  }

  public static VotingViewModel_Factory create(Provider<PollsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    return new VotingViewModel_Factory(repoProvider, readsProvider, proposalsProvider, authProvider, activeFamilyProvider);
  }

  /**
   * The order repo, reads, proposals, auth, activeFamily must match the VotingViewModel
   * constructor. All five types differ, so a reordered constructor would fail to compile rather
   * than silently swap values.
   */
  public static VotingViewModel newInstance(PollsRepository repo, ReadsRepository reads,
      SectionProposals proposals, AuthRepository auth, ActiveFamily activeFamily) {
    return new VotingViewModel(repo, reads, proposals, auth, activeFamily);
  }
}
