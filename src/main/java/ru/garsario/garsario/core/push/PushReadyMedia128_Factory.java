/*
 * Supplies PushReadyMedia128 instances through Dagger from seven providers: the Android context,
 * automatic media downloads, local settings, the chat player cache, an OkHttp client, token
 * storage and reported content. get resolves every provider at call time, in parameter order, and
 * hands the values to newInstance, which calls the constructor. Each call returns a fresh object.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;
import ru.garsario.garsario.feature.safety.data.ReportedContent;

public final class PushReadyMedia128_Factory implements Factory<PushReadyMedia128> {
  private final Provider<Context> contextProvider;

  private final Provider<AutoMediaDownloads090> downloadsProvider;

  private final Provider<LocalSettings> settingsProvider;

  private final Provider<ChatPlayerCache> playerProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<TokenStorage> tokensProvider;

  /**
   * Supplies ReportedContent, which newInstance passes to the constructor under the name hidden.
   */
  private final Provider<ReportedContent> hiddenProvider;

  /**
   * Only stores the providers and resolves none of them here. A dependency that fails to build
   * therefore surfaces later, on the first get.
   */
  private PushReadyMedia128_Factory(Provider<Context> contextProvider,
      Provider<AutoMediaDownloads090> downloadsProvider, Provider<LocalSettings> settingsProvider,
      Provider<ChatPlayerCache> playerProvider, Provider<OkHttpClient> httpProvider,
      Provider<TokenStorage> tokensProvider, Provider<ReportedContent> hiddenProvider) {
    this.contextProvider = contextProvider;
    this.downloadsProvider = downloadsProvider;
    this.settingsProvider = settingsProvider;
    this.playerProvider = playerProvider;
    this.httpProvider = httpProvider;
    this.tokensProvider = tokensProvider;
    this.hiddenProvider = hiddenProvider;
  }

  @Override
  public PushReadyMedia128 get() {
    // Resolving happens on every call. Each media object receives whatever the providers return at
    // that moment, not values captured when the factory was created.
    return newInstance(contextProvider.get(), downloadsProvider.get(), settingsProvider.get(), playerProvider.get(), httpProvider.get(), tokensProvider.get(), hiddenProvider.get());
  }

  public static PushReadyMedia128_Factory create(Provider<Context> contextProvider,
      Provider<AutoMediaDownloads090> downloadsProvider, Provider<LocalSettings> settingsProvider,
      Provider<ChatPlayerCache> playerProvider, Provider<OkHttpClient> httpProvider,
      Provider<TokenStorage> tokensProvider, Provider<ReportedContent> hiddenProvider) {
    return new PushReadyMedia128_Factory(contextProvider, downloadsProvider, settingsProvider, playerProvider, httpProvider, tokensProvider, hiddenProvider);
  }

  /**
   * Lets callers build the object directly from ready instances. The argument order must match the
   * constructor's.
   */
  public static PushReadyMedia128 newInstance(Context context, AutoMediaDownloads090 downloads,
      LocalSettings settings, ChatPlayerCache player, OkHttpClient http, TokenStorage tokens,
      ReportedContent hidden) {
    return new PushReadyMedia128(context, downloads, settings, player, http, tokens, hidden);
  }
}
