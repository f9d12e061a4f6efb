/*
 * Builds TokenRefresher from TokenStorage, SessionEvents, an OkHttpClient and the API prefix
 * string. create wraps the four providers. Each get call resolves them in constructor order and
 * passes the values to newInstance, which calls the constructor. Whether repeated get calls share
 * the underlying storage, events or client depends on how those providers are scoped.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class TokenRefresher_Factory implements Factory<TokenRefresher> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SessionEvents> sessionProvider;

  // The OkHttpClient this provider yields is decided by the graph's wiring.
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<String> apiPrefixProvider;

  private TokenRefresher_Factory(Provider<TokenStorage> tokensProvider,
      Provider<SessionEvents> sessionProvider, Provider<OkHttpClient> bareProvider,
      Provider<String> apiPrefixProvider) {
    this.tokensProvider = tokensProvider;
    this.sessionProvider = sessionProvider;
    this.bareProvider = bareProvider;
    this.apiPrefixProvider = apiPrefixProvider;
  }

  @Override
  public TokenRefresher get() {
    // Order is tokens, session, bare client, prefix, matching the TokenRefresher constructor.
    return newInstance(tokensProvider.get(), sessionProvider.get(), bareProvider.get(), apiPrefixProvider.get());
  }

  public static TokenRefresher_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<SessionEvents> sessionProvider, Provider<OkHttpClient> bareProvider,
      Provider<String> apiPrefixProvider) {
    return new TokenRefresher_Factory(tokensProvider, sessionProvider, bareProvider, apiPrefixProvider);
  }

  // Static, so callers that already hold all four values can build the refresher without
  // providers.
  public static TokenRefresher newInstance(TokenStorage tokens, SessionEvents session,
      OkHttpClient bare, String apiPrefix) {
    return new TokenRefresher(tokens, session, bare, apiPrefix);
  }
}
