/*
 * Creates GalleryFiles objects for Dagger from a Context provider and a MediaFileOpener provider.
 * Each GalleryFiles is tied to an opener of the kind MediaFileOpener_Factory builds.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GalleryFiles_Factory implements Factory<GalleryFiles> {
  private final Provider<Context> contextProvider;

  private final Provider<MediaFileOpener> openerProvider;

  private GalleryFiles_Factory(Provider<Context> contextProvider,
      Provider<MediaFileOpener> openerProvider) {
    this.contextProvider = contextProvider;
    this.openerProvider = openerProvider;
  }

  @Override
  public GalleryFiles get() {
    // The opener is obtained on each get() without a Lazy, so building a GalleryFiles also builds
    // or fetches a MediaFileOpener at that moment.
    return newInstance(contextProvider.get(), openerProvider.get());
  }

  public static GalleryFiles_Factory create(Provider<Context> contextProvider,
      Provider<MediaFileOpener> openerProvider) {
    return new GalleryFiles_Factory(contextProvider, openerProvider);
  }

  public static GalleryFiles newInstance(Context context, MediaFileOpener opener) {
    return new GalleryFiles(context, opener);
  }
}
