/*
 * Fills a VoicePlaybackService's fields with Lazy handles to a VoicePlayer, a CallApi and an
 * AuthRepository. create() captures the three providers. injectMembers() wraps each provider in a
 * new DoubleCheck and hands it to its own static setter. The setters assign the service's fields
 * directly, so those fields must stay reachable from this package.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VoicePlaybackService_MembersInjector implements MembersInjector<VoicePlaybackService> {
  private final Provider<VoicePlayer> voiceProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<AuthRepository> authProvider;

  private VoicePlaybackService_MembersInjector(Provider<VoicePlayer> voiceProvider,
      Provider<CallApi> callsProvider, Provider<AuthRepository> authProvider) {
    this.voiceProvider = voiceProvider;
    this.callsProvider = callsProvider;
    this.authProvider = authProvider;
  }

  @Override
  public void injectMembers(VoicePlaybackService instance) {
    // Because each dependency is wrapped in a Lazy, none of the three is resolved during
    // injection. Each is requested from its provider on the service's first get() of that handle
    // and then cached for that injected instance.
    injectVoiceProvider(instance, DoubleCheck.lazy(voiceProvider));
    injectCallsProvider(instance, DoubleCheck.lazy(callsProvider));
    injectAuthProvider(instance, DoubleCheck.lazy(authProvider));
  }

  public static MembersInjector<VoicePlaybackService> create(Provider<VoicePlayer> voiceProvider,
      Provider<CallApi> callsProvider, Provider<AuthRepository> authProvider) {
    return new VoicePlaybackService_MembersInjector(voiceProvider, callsProvider, authProvider);
  }

  public static void injectVoiceProvider(VoicePlaybackService instance,
      Lazy<VoicePlayer> voiceProvider) {
    instance.voiceProvider = voiceProvider;
  }

  public static void injectCallsProvider(VoicePlaybackService instance,
      Lazy<CallApi> callsProvider) {
    instance.callsProvider = callsProvider;
  }

  public static void injectAuthProvider(VoicePlaybackService instance,
      Lazy<AuthRepository> authProvider) {
    instance.authProvider = authProvider;
  }
}
