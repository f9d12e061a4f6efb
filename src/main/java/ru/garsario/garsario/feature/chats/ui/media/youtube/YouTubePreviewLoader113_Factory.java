/*
 * Builds YouTubePreviewLoader113 instances from five providers. create() only stores the
 * providers. get() resolves the context, HTTP client and token storage right away. It wraps the
 * auth repository and the thumbnail loader as Lazy, so those two are obtained only when the loader
 * first asks for them. newInstance is the single place that calls the constructor.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class YouTubePreviewLoader113_Factory implements Factory<YouTubePreviewLoader113> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> bareProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<YouTubeThumbnailLoader113> thumbnailsProvider;

  private YouTubePreviewLoader113_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> bareProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider,
      Provider<YouTubeThumbnailLoader113> thumbnailsProvider) {
    this.contextProvider = contextProvider;
    this.bareProvider = bareProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.thumbnailsProvider = thumbnailsProvider;
  }

  @Override
  public YouTubePreviewLoader113 get() {
    // Each get() makes new DoubleCheck wrappers, so every loader caches its own result from the
    // first Lazy.get(). Two get() calls give two loaders, and each holds its own Lazy pair.
    return newInstance(contextProvider.get(), bareProvider.get(), tokensProvider.get(), DoubleCheck.lazy(authProvider), DoubleCheck.lazy(thumbnailsProvider));
  }

  public static YouTubePreviewLoader113_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> bareProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider,
      Provider<YouTubeThumbnailLoader113> thumbnailsProvider) {
    return new YouTubePreviewLoader113_Factory(contextProvider, bareProvider, tokensProvider, authProvider, thumbnailsProvider);
  }

  /**
   * Parameter order must match the YouTubePreviewLoader113 constructor. Callers can also use it
   * directly, passing already built objects.
   */
  public static YouTubePreviewLoader113 newInstance(Context context, OkHttpClient bare,
      TokenStorage tokens, Lazy<AuthRepository> auth, Lazy<YouTubeThumbnailLoader113> thumbnails) {
    return new YouTubePreviewLoader113(context, bare, tokens, auth, thumbnails);
  }
}
