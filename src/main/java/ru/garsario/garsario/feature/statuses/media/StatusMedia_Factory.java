/*
 * Builds a StatusMedia from an Android Context alone; each get reads the context provider once and
 * constructs a new StatusMedia with it.
 */
package ru.garsario.garsario.feature.statuses.media;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StatusMedia_Factory implements Factory<StatusMedia> {
  private final Provider<Context> contextProvider;

  private StatusMedia_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StatusMedia get() {
    return newInstance(contextProvider.get());
  }

  public static StatusMedia_Factory create(Provider<Context> contextProvider) {
    return new StatusMedia_Factory(contextProvider);
  }

  /**
   * Direct construction for callers that already hold a Context, skipping the provider.
   */
  public static StatusMedia newInstance(Context context) {
    return new StatusMedia(context);
  }
}
