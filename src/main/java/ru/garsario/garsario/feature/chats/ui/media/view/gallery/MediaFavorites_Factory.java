/*
 * Supplies MediaFavorites objects to Dagger. Each one is built from a Context that is resolved
 * when get() runs and passed through newInstance().
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MediaFavorites_Factory implements Factory<MediaFavorites> {
  private final Provider<Context> contextProvider;

  private MediaFavorites_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaFavorites get() {
    // Each call resolves the Context again and constructs a separate MediaFavorites with it.
    return newInstance(contextProvider.get());
  }

  public static MediaFavorites_Factory create(Provider<Context> contextProvider) {
    return new MediaFavorites_Factory(contextProvider);
  }

  // Callers that already hold a Context can use this without a provider.
  public static MediaFavorites newInstance(Context context) {
    return new MediaFavorites(context);
  }
}
