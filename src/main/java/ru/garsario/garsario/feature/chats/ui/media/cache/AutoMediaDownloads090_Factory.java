/*
 * Builds AutoMediaDownloads090 for Dagger from eight providers: app context, token storage, auth
 * repository, local settings, the chat player cache, an OkHttp client, a coroutine scope and
 * reported-content data. get() resolves every provider on each call and passes the results to
 * newInstance in constructor order. Any scoping or sharing of the result comes from the graph's
 * binding for AutoMediaDownloads090, not from this factory.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;

public final class AutoMediaDownloads090_Factory implements Factory<AutoMediaDownloads090> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<LocalSettings> settingsProvider;

  /**
   * ChatPlayerCache is built by ChatPlayerCache_Factory in this package. Whether the same cache
   * reaches this object and ChatSentMediaCache depends on that binding's scope.
   */
  private final Provider<ChatPlayerCache> playerProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * Feeds the constructor parameter named hidden; the field name differs from the parameter, so
   * match them by type when editing.
   */
  private final Provider<ReportedContent> hiddenProvider;

  private AutoMediaDownloads090_Factory(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<LocalSettings> settingsProvider, Provider<ChatPlayerCache> playerProvider,
      Provider<OkHttpClient> httpProvider, Provider<CoroutineScope> scopeProvider,
      Provider<ReportedContent> hiddenProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.playerProvider = playerProvider;
    this.httpProvider = httpProvider;
    this.scopeProvider = scopeProvider;
    this.hiddenProvider = hiddenProvider;
  }

  @Override
  public AutoMediaDownloads090 get() {
    // Each get() calls all eight providers even if some values end up unused. A provider that
    // throws makes the whole construction fail, with no partial object returned.
    return newInstance(contextProvider.get(), tokensProvider.get(), authProvider.get(), settingsProvider.get(), playerProvider.get(), httpProvider.get(), scopeProvider.get(), hiddenProvider.get());
  }

  public static AutoMediaDownloads090_Factory create(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<LocalSettings> settingsProvider, Provider<ChatPlayerCache> playerProvider,
      Provider<OkHttpClient> httpProvider, Provider<CoroutineScope> scopeProvider,
      Provider<ReportedContent> hiddenProvider) {
    return new AutoMediaDownloads090_Factory(contextProvider, tokensProvider, authProvider, settingsProvider, playerProvider, httpProvider, scopeProvider, hiddenProvider);
  }

  public static AutoMediaDownloads090 newInstance(Context context, TokenStorage tokens,
      AuthRepository auth, LocalSettings settings, ChatPlayerCache player, OkHttpClient http,
      CoroutineScope scope, ReportedContent hidden) {
    // The eight parameter types are all distinct, so a reordered argument list fails to compile
    // instead of silently mixing dependencies.
    return new AutoMediaDownloads090(context, tokens, auth, settings, player, http, scope, hidden);
  }
}
