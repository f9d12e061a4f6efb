/*
 * Builds MediaFileOpener instances for Dagger from a Context provider and an OkHttpClient
 * provider. get() resolves both and delegates to newInstance(), which callers can also use with
 * their own values.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MediaFileOpener_Factory implements Factory<MediaFileOpener> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpProvider;

  private MediaFileOpener_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider) {
    this.contextProvider = contextProvider;
    this.httpProvider = httpProvider;
  }

  @Override
  public MediaFileOpener get() {
    // Both dependencies are resolved on every call, the Context first and then the client, and
    // each call constructs a new MediaFileOpener.
    return newInstance(contextProvider.get(), httpProvider.get());
  }

  public static MediaFileOpener_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider) {
    return new MediaFileOpener_Factory(contextProvider, httpProvider);
  }

  public static MediaFileOpener newInstance(Context context, OkHttpClient http) {
    return new MediaFileOpener(context, http);
  }
}
