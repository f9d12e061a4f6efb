/*
 * Creates VoicePlayer objects for Dagger from a Context, a ChatPlayerCache and a CallApi. create()
 * captures the three providers, and get() resolves them and constructs through newInstance().
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VoicePlayer_Factory implements Factory<VoicePlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatPlayerCache> cacheProvider;

  private final Provider<CallApi> callsProvider;

  private VoicePlayer_Factory(Provider<Context> contextProvider,
      Provider<ChatPlayerCache> cacheProvider, Provider<CallApi> callsProvider) {
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public VoicePlayer get() {
    // All three dependencies are fetched on every call. VoiceSessionHook_Factory and
    // VoicePlaybackService_MembersInjector, by contrast, take VoicePlayer through a Lazy and so
    // delay this work until first use.
    return newInstance(contextProvider.get(), cacheProvider.get(), callsProvider.get());
  }

  public static VoicePlayer_Factory create(Provider<Context> contextProvider,
      Provider<ChatPlayerCache> cacheProvider, Provider<CallApi> callsProvider) {
    return new VoicePlayer_Factory(contextProvider, cacheProvider, callsProvider);
  }

  public static VoicePlayer newInstance(Context context, ChatPlayerCache cache, CallApi calls) {
    return new VoicePlayer(context, cache, calls);
  }
}
