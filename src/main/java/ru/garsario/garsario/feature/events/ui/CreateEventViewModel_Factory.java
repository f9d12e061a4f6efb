/*
 * Builds CreateEventViewModel for Dagger from providers of the events repository, the families
 * repository and the active family. create() stores them. get() resolves each one at call time and
 * passes them to newInstance, which runs the constructor.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.events.data.EventsRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

public final class CreateEventViewModel_Factory implements Factory<CreateEventViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private CreateEventViewModel_Factory(Provider<EventsRepository> repoProvider,
      Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.familiesProvider = familiesProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public CreateEventViewModel get() {
    // Values are fetched on every call rather than once at construction, so each view model gets
    // whatever the providers return at that moment.
    return newInstance(repoProvider.get(), familiesProvider.get(), activeFamilyProvider.get());
  }

  public static CreateEventViewModel_Factory create(Provider<EventsRepository> repoProvider,
      Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    return new CreateEventViewModel_Factory(repoProvider, familiesProvider, activeFamilyProvider);
  }

  /**
   * The arguments follow the constructor order: repo, families, activeFamily.
   */
  public static CreateEventViewModel newInstance(EventsRepository repo,
      FamiliesRepository families, ActiveFamily activeFamily) {
    return new CreateEventViewModel(repo, families, activeFamily);
  }
}
