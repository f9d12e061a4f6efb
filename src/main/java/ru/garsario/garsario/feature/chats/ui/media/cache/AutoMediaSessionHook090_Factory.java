/*
 * Builds AutoMediaSessionHook090 with a deferred AutoMediaDownloads090. The hook gets a Lazy
 * wrapper rather than the object itself, so creating the hook does not create the downloads object
 * and its eight dependencies.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AutoMediaSessionHook090_Factory implements Factory<AutoMediaSessionHook090> {
  private final Provider<AutoMediaDownloads090> downloadsProvider;

  private AutoMediaSessionHook090_Factory(Provider<AutoMediaDownloads090> downloadsProvider) {
    this.downloadsProvider = downloadsProvider;
  }

  @Override
  public AutoMediaSessionHook090 get() {
    // DoubleCheck.lazy makes a new Lazy per hook. That Lazy calls the provider only on its first
    // get() and returns the same instance afterwards, so two hooks may each hold a different one
    // unless the binding is scoped.
    return newInstance(DoubleCheck.lazy(downloadsProvider));
  }

  public static AutoMediaSessionHook090_Factory create(
      Provider<AutoMediaDownloads090> downloadsProvider) {
    return new AutoMediaSessionHook090_Factory(downloadsProvider);
  }

  public static AutoMediaSessionHook090 newInstance(Lazy<AutoMediaDownloads090> downloads) {
    return new AutoMediaSessionHook090(downloads);
  }
}
