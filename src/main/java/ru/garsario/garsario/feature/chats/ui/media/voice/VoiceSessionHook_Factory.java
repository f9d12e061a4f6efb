/*
 * Supplies VoiceSessionHook objects to Dagger. Each hook receives a Lazy over the VoicePlayer
 * provider instead of a player.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VoiceSessionHook_Factory implements Factory<VoiceSessionHook> {
  private final Provider<VoicePlayer> voiceProvider;

  private VoiceSessionHook_Factory(Provider<VoicePlayer> voiceProvider) {
    this.voiceProvider = voiceProvider;
  }

  @Override
  public VoiceSessionHook get() {
    // Each hook gets its own DoubleCheck, so the VoicePlayer is requested at most once per hook,
    // on the hook's first get().
    return newInstance(DoubleCheck.lazy(voiceProvider));
  }

  public static VoiceSessionHook_Factory create(Provider<VoicePlayer> voiceProvider) {
    return new VoiceSessionHook_Factory(voiceProvider);
  }

  public static VoiceSessionHook newInstance(Lazy<VoicePlayer> voice) {
    return new VoiceSessionHook(voice);
  }
}
