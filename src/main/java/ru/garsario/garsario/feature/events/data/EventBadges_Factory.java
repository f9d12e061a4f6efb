/*
 * Creates EventBadges for Dagger from three providers: an EventsRepository, LocalSettings and a
 * CoroutineScope. create() only stores the providers. get() resolves all three on each call and
 * passes them to newInstance, which runs the constructor directly.
 */
package ru.garsario.garsario.feature.events.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;

public final class EventBadges_Factory implements Factory<EventBadges> {
  private final Provider<EventsRepository> repoProvider;

  private final Provider<LocalSettings> settingsProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private EventBadges_Factory(Provider<EventsRepository> repoProvider,
      Provider<LocalSettings> settingsProvider, Provider<CoroutineScope> scopeProvider) {
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public EventBadges get() {
    // Providers are read in constructor order: repository, settings, then scope. Each get() call
    // builds a new EventBadges.
    return newInstance(repoProvider.get(), settingsProvider.get(), scopeProvider.get());
  }

  public static EventBadges_Factory create(Provider<EventsRepository> repoProvider,
      Provider<LocalSettings> settingsProvider, Provider<CoroutineScope> scopeProvider) {
    return new EventBadges_Factory(repoProvider, settingsProvider, scopeProvider);
  }

  /**
   * Lets callers build EventBadges without providers when the three dependencies are already
   * available.
   */
  public static EventBadges newInstance(EventsRepository repo, LocalSettings settings,
      CoroutineScope scope) {
    return new EventBadges(repo, settings, scope);
  }
}
