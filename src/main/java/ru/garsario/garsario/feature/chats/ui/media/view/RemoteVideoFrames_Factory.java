/*
 * Supplies RemoteVideoFrames objects to Dagger, each built from a Context and a ChatPlayerCache.
 * create() captures the two providers, and get() resolves them and constructs through
 * newInstance().
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RemoteVideoFrames_Factory implements Factory<RemoteVideoFrames> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatPlayerCache> playerCacheProvider;

  private RemoteVideoFrames_Factory(Provider<Context> contextProvider,
      Provider<ChatPlayerCache> playerCacheProvider) {
    this.contextProvider = contextProvider;
    this.playerCacheProvider = playerCacheProvider;
  }

  @Override
  public RemoteVideoFrames get() {
    // Whether every RemoteVideoFrames shares one ChatPlayerCache depends on how that provider is
    // scoped. This factory simply calls get() on it each time and never caches the result itself.
    return newInstance(contextProvider.get(), playerCacheProvider.get());
  }

  public static RemoteVideoFrames_Factory create(Provider<Context> contextProvider,
      Provider<ChatPlayerCache> playerCacheProvider) {
    return new RemoteVideoFrames_Factory(contextProvider, playerCacheProvider);
  }

  public static RemoteVideoFrames newInstance(Context context, ChatPlayerCache playerCache) {
    return new RemoteVideoFrames(context, playerCache);
  }
}
