/*
 * Creates ChatPlayerCache from a Context alone. get() asks the provider for a Context each time
 * and passes it to the constructor via newInstance.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatPlayerCache_Factory implements Factory<ChatPlayerCache> {
  private final Provider<Context> contextProvider;

  private ChatPlayerCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatPlayerCache get() {
    // This yields a new cache object per call unless the ChatPlayerCache binding is scoped
    // elsewhere in the graph.
    return newInstance(contextProvider.get());
  }

  public static ChatPlayerCache_Factory create(Provider<Context> contextProvider) {
    return new ChatPlayerCache_Factory(contextProvider);
  }

  public static ChatPlayerCache newInstance(Context context) {
    return new ChatPlayerCache(context);
  }
}
