/*
 * Builds a StatusVideoCompressor from a Context and a StatusMedia, reading both providers on each
 * get in that order. The compressor's media object is whatever the graph's StatusMedia binding
 * returns.
 */
package ru.garsario.garsario.feature.statuses.media;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StatusVideoCompressor_Factory implements Factory<StatusVideoCompressor> {
  private final Provider<Context> contextProvider;

  private final Provider<StatusMedia> mediaProvider;

  private StatusVideoCompressor_Factory(Provider<Context> contextProvider,
      Provider<StatusMedia> mediaProvider) {
    this.contextProvider = contextProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public StatusVideoCompressor get() {
    return newInstance(contextProvider.get(), mediaProvider.get());
  }

  public static StatusVideoCompressor_Factory create(Provider<Context> contextProvider,
      Provider<StatusMedia> mediaProvider) {
    return new StatusVideoCompressor_Factory(contextProvider, mediaProvider);
  }

  /**
   * Direct construction from ready objects, bypassing both providers.
   */
  public static StatusVideoCompressor newInstance(Context context, StatusMedia media) {
    return new StatusVideoCompressor(context, media);
  }
}
