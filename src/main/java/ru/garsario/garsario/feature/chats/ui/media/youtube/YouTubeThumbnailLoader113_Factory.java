/*
 * Creates YouTubeThumbnailLoader113 from a context and an OkHttpClient, both resolved on each
 * get(). Unlike the preview loader factory, it passes no Lazy arguments.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class YouTubeThumbnailLoader113_Factory implements Factory<YouTubeThumbnailLoader113> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> bareProvider;

  private YouTubeThumbnailLoader113_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> bareProvider) {
    this.contextProvider = contextProvider;
    this.bareProvider = bareProvider;
  }

  @Override
  public YouTubeThumbnailLoader113 get() {
    // Nothing is cached here, so two get() calls build two separate loaders, each with whatever
    // the providers return at that moment.
    return newInstance(contextProvider.get(), bareProvider.get());
  }

  public static YouTubeThumbnailLoader113_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> bareProvider) {
    return new YouTubeThumbnailLoader113_Factory(contextProvider, bareProvider);
  }

  public static YouTubeThumbnailLoader113 newInstance(Context context, OkHttpClient bare) {
    return new YouTubeThumbnailLoader113(context, bare);
  }
}
