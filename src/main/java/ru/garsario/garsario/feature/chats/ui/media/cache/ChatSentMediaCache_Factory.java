/*
 * Builds ChatSentMediaCache for Dagger from a Context, a ChatPlayerCache and a RemoteVideoFrames.
 * get() resolves the three providers together and passes them to newInstance, which calls the
 * constructor with the same arguments in the same order.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames;

public final class ChatSentMediaCache_Factory implements Factory<ChatSentMediaCache> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatPlayerCache> playerProvider;

  private final Provider<RemoteVideoFrames> framesProvider;

  private ChatSentMediaCache_Factory(Provider<Context> contextProvider,
      Provider<ChatPlayerCache> playerProvider, Provider<RemoteVideoFrames> framesProvider) {
    this.contextProvider = contextProvider;
    this.playerProvider = playerProvider;
    this.framesProvider = framesProvider;
  }

  @Override
  public ChatSentMediaCache get() {
    // The player cache arrives through its own provider, typically ChatPlayerCache_Factory above,
    // so both caches share one player cache only if that binding is scoped.
    return newInstance(contextProvider.get(), playerProvider.get(), framesProvider.get());
  }

  public static ChatSentMediaCache_Factory create(Provider<Context> contextProvider,
      Provider<ChatPlayerCache> playerProvider, Provider<RemoteVideoFrames> framesProvider) {
    return new ChatSentMediaCache_Factory(contextProvider, playerProvider, framesProvider);
  }

  public static ChatSentMediaCache newInstance(Context context, ChatPlayerCache player,
      RemoteVideoFrames frames) {
    // The constructor receives the objects as given; this factory adds no wrapping, defaults or
    // checks.
    return new ChatSentMediaCache(context, player, frames);
  }
}
