/*
 * Builds a ModerationRepository from four dependencies: a ModerationApi, a FamiliesRepository, a
 * SocketService and a CoroutineScope. Each is held as a Dagger Provider. create stores the
 * providers once, and every get then reads a value from each provider and passes the four to
 * newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.moderation.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

public final class ModerationRepository_Factory implements Factory<ModerationRepository> {
  private final Provider<ModerationApi> apiProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ModerationRepository_Factory(Provider<ModerationApi> apiProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.familiesProvider = familiesProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ModerationRepository get() {
    // Arguments go in constructor order: api, families, socket, scope. Each has a distinct type,
    // so a reordering here fails to compile rather than silently swapping values.
    return newInstance(apiProvider.get(), familiesProvider.get(), socketProvider.get(), scopeProvider.get());
  }

  public static ModerationRepository_Factory create(Provider<ModerationApi> apiProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ModerationRepository_Factory(apiProvider, familiesProvider, socketProvider, scopeProvider);
  }

  /**
   * Static entry point for callers that already hold all four dependencies and need no providers.
   */
  public static ModerationRepository newInstance(ModerationApi api,
      FamiliesRepository families, SocketService socket, CoroutineScope scope) {
    return new ModerationRepository(api, families, socket, scope);
  }
}
