/*
 * Builds EventsViewModel for Dagger from five providers: the events repository, the reads
 * repository, section proposals, the auth repository and the active family. create() stores the
 * providers without resolving them. get() resolves all five per call and forwards them to
 * newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.events.common.SectionProposals;
import ru.garsario.garsario.feature.events.data.EventsRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;

public final class EventsViewModel_Factory implements Factory<EventsViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<SectionProposals> proposalsProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * This is a provider rather than an instance, so the active family is read when a view model is
   * built, not when the factory is.
   */
  private final Provider<ActiveFamily> activeFamilyProvider;

  private EventsViewModel_Factory(Provider<EventsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.readsProvider = readsProvider;
    this.proposalsProvider = proposalsProvider;
    this.authProvider = authProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public EventsViewModel get() {
    // The arguments must line up with the EventsViewModel constructor order. Every call creates a
    // new view model with freshly resolved dependencies.
    return newInstance(repoProvider.get(), readsProvider.get(), proposalsProvider.get(), authProvider.get(), activeFamilyProvider.get());
  }

  public static EventsViewModel_Factory create(Provider<EventsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    return new EventsViewModel_Factory(repoProvider, readsProvider, proposalsProvider, authProvider, activeFamilyProvider);
  }

  /**
   * This is the direct construction path when all five dependencies are already available; it uses
   * the same argument order as get().
   */
  public static EventsViewModel newInstance(EventsRepository repo, ReadsRepository reads,
      SectionProposals proposals, AuthRepository auth, ActiveFamily activeFamily) {
    return new EventsViewModel(repo, reads, proposals, auth, activeFamily);
  }
}
