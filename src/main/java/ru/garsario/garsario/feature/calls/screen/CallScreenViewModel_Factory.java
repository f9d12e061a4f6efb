/*
 * Builds CallScreenViewModel from a CallRoute supplied at call time plus seven injected
 * dependencies: a SavedStateHandle, the CallEngine, a CallScreenPresence, CallNotices, a MicWatch,
 * a CallPeopleSource and CallEffects129. Unlike the other factories here, it does not implement
 * Factory, because get needs a route argument that the graph cannot supply.
 * CallScreenViewModel_Factory_Impl wraps it to serve the CallScreenViewModel.Factory interface.
 */
package ru.garsario.garsario.feature.calls.screen;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Provider;

import ru.garsario.garsario.app.nav.CallRoute;
import ru.garsario.garsario.core.calls.effects.CallEffects129;
import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.calls.mic.MicWatch;

public final class CallScreenViewModel_Factory {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<CallEngine> engineProvider;

  private final Provider<CallScreenPresence> presenceProvider;

  private final Provider<CallNotices> noticesProvider;

  private final Provider<MicWatch> micWatchProvider;

  private final Provider<CallPeopleSource> peopleProvider;

  private final Provider<CallEffects129> effectsProvider;

  private CallScreenViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<CallEngine> engineProvider, Provider<CallScreenPresence> presenceProvider,
      Provider<CallNotices> noticesProvider, Provider<MicWatch> micWatchProvider,
      Provider<CallPeopleSource> peopleProvider, Provider<CallEffects129> effectsProvider) {
    this.savedStateProvider = savedStateProvider;
    this.engineProvider = engineProvider;
    this.presenceProvider = presenceProvider;
    this.noticesProvider = noticesProvider;
    this.micWatchProvider = micWatchProvider;
    this.peopleProvider = peopleProvider;
    this.effectsProvider = effectsProvider;
  }

  /**
   * Each call resolves all seven providers afresh and pairs them with the given route. Nothing is
   * cached between calls, so two calls with the same route still produce two separate view models.
   */
  public CallScreenViewModel get(CallRoute route) {
    return newInstance(route, savedStateProvider.get(), engineProvider.get(), presenceProvider.get(), noticesProvider.get(), micWatchProvider.get(), peopleProvider.get(), effectsProvider.get());
  }

  public static CallScreenViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<CallEngine> engineProvider, Provider<CallScreenPresence> presenceProvider,
      Provider<CallNotices> noticesProvider, Provider<MicWatch> micWatchProvider,
      Provider<CallPeopleSource> peopleProvider, Provider<CallEffects129> effectsProvider) {
    return new CallScreenViewModel_Factory(savedStateProvider, engineProvider, presenceProvider, noticesProvider, micWatchProvider, peopleProvider, effectsProvider);
  }

  /**
   * Argument order is fixed: the route first, then the seven resolved values in constructor order.
   * Swapping any two of them breaks the constructor call.
   */
  public static CallScreenViewModel newInstance(CallRoute route, SavedStateHandle savedState,
      CallEngine engine, CallScreenPresence presence, CallNotices notices, MicWatch micWatch,
      CallPeopleSource people, CallEffects129 effects) {
    return new CallScreenViewModel(route, savedState, engine, presence, notices, micWatch, people, effects);
  }
}
