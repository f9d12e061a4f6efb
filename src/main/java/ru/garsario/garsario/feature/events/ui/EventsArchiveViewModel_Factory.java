/*
 * Builds EventsArchiveViewModel for Dagger from a single EventsRepository provider. get() resolves
 * the repository and passes it to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.events.data.EventsRepository;

public final class EventsArchiveViewModel_Factory implements Factory<EventsArchiveViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private EventsArchiveViewModel_Factory(Provider<EventsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public EventsArchiveViewModel get() {
    // The repository is resolved on each call, and each call returns a new view model.
    return newInstance(repoProvider.get());
  }

  public static EventsArchiveViewModel_Factory create(Provider<EventsRepository> repoProvider) {
    return new EventsArchiveViewModel_Factory(repoProvider);
  }

  public static EventsArchiveViewModel newInstance(EventsRepository repo) {
    return new EventsArchiveViewModel(repo);
  }
}
