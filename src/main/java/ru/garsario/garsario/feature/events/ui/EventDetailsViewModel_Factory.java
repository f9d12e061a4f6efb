/*
 * Builds EventDetailsViewModel for Dagger from a single EventsRepository provider. get() resolves
 * the repository and passes it to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.events.data.EventsRepository;

public final class EventDetailsViewModel_Factory implements Factory<EventDetailsViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private EventDetailsViewModel_Factory(Provider<EventsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public EventDetailsViewModel get() {
    // The repository is resolved on each call, and each call returns a new view model.
    return newInstance(repoProvider.get());
  }

  public static EventDetailsViewModel_Factory create(Provider<EventsRepository> repoProvider) {
    return new EventDetailsViewModel_Factory(repoProvider);
  }

  public static EventDetailsViewModel newInstance(EventsRepository repo) {
    return new EventDetailsViewModel(repo);
  }
}
