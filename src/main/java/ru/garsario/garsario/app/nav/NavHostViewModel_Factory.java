/*
 * Supplies NavHostViewModel instances to Dagger from four providers, one for each constructor
 * argument. create wraps the providers in a factory. Each get call asks every provider for a value
 * and passes the four values to newInstance, which calls the constructor directly. Whether two
 * view models share a NavRequests, LocalSettings, CallApi or VoicePlayer depends on how those
 * providers are scoped, not on this class.
 */
package ru.garsario.garsario.app.nav;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavHostViewModel_Factory implements Factory<NavHostViewModel> {
  // Read again on every get call, so each view model is given whatever this provider returns at
  // that moment.
  private final Provider<NavRequests> requestsProvider;

  private final Provider<LocalSettings> settingsProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<VoicePlayer> voiceProvider;

  // Private, so instances can only be made through create.
  private NavHostViewModel_Factory(Provider<NavRequests> requestsProvider,
      Provider<LocalSettings> settingsProvider, Provider<CallApi> callsProvider,
      Provider<VoicePlayer> voiceProvider) {
    this.requestsProvider = requestsProvider;
    this.settingsProvider = settingsProvider;
    this.callsProvider = callsProvider;
    this.voiceProvider = voiceProvider;
  }

  @Override
  public NavHostViewModel get() {
    // Providers are queried in constructor-parameter order: requests, settings, calls, voice.
    return newInstance(requestsProvider.get(), settingsProvider.get(), callsProvider.get(), voiceProvider.get());
  }

  public static NavHostViewModel_Factory create(Provider<NavRequests> requestsProvider,
      Provider<LocalSettings> settingsProvider, Provider<CallApi> callsProvider,
      Provider<VoicePlayer> voiceProvider) {
    return new NavHostViewModel_Factory(requestsProvider, settingsProvider, callsProvider, voiceProvider);
  }

  // Static, so code that already holds the four values can build the view model without any
  // providers.
  public static NavHostViewModel newInstance(NavRequests requests, LocalSettings settings,
      CallApi calls, VoicePlayer voice) {
    return new NavHostViewModel(requests, settings, calls, voice);
  }
}
