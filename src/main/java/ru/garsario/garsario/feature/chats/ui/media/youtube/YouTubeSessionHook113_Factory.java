/*
 * Supplies YouTubeSessionHook113 with its YouTubePreviewLoader113 only as a Lazy. Building a hook
 * therefore does not build the loader or that loader's own dependencies.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class YouTubeSessionHook113_Factory implements Factory<YouTubeSessionHook113> {
  private final Provider<YouTubePreviewLoader113> previewsProvider;

  private YouTubeSessionHook113_Factory(Provider<YouTubePreviewLoader113> previewsProvider) {
    this.previewsProvider = previewsProvider;
  }

  @Override
  public YouTubeSessionHook113 get() {
    // A fresh Lazy wraps the provider on every get(). Each hook calls the provider at most once
    // and reuses what came back on its first Lazy.get().
    return newInstance(DoubleCheck.lazy(previewsProvider));
  }

  public static YouTubeSessionHook113_Factory create(
      Provider<YouTubePreviewLoader113> previewsProvider) {
    return new YouTubeSessionHook113_Factory(previewsProvider);
  }

  public static YouTubeSessionHook113 newInstance(Lazy<YouTubePreviewLoader113> previews) {
    return new YouTubeSessionHook113(previews);
  }
}
