/*
 * Supplies TurnTcpBridgeFactory133 instances through Dagger's Factory interface. create captures
 * four providers, for an OkHttpClient, a TokenStorage, an OriginRouting133 and a TokenRefresher,
 * behind a private constructor. get resolves all four and passes them to newInstance, which calls
 * the constructor in the same argument order. newInstance can also be called directly with ready
 * objects, skipping the providers.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenRefresher;
import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.net.OriginRouting133;

public final class TurnTcpBridgeFactory133_Factory implements Factory<TurnTcpBridgeFactory133> {
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<OriginRouting133> originsProvider;

  private final Provider<TokenRefresher> refresherProvider;

  private TurnTcpBridgeFactory133_Factory(Provider<OkHttpClient> bareProvider,
      Provider<TokenStorage> tokensProvider, Provider<OriginRouting133> originsProvider,
      Provider<TokenRefresher> refresherProvider) {
    this.bareProvider = bareProvider;
    this.tokensProvider = tokensProvider;
    this.originsProvider = originsProvider;
    this.refresherProvider = refresherProvider;
  }

  @Override
  public TurnTcpBridgeFactory133 get() {
    // The providers are queried in constructor order on every call, so each get repeats all four
    // lookups and yields a new TurnTcpBridgeFactory133.
    return newInstance(bareProvider.get(), tokensProvider.get(), originsProvider.get(), refresherProvider.get());
  }

  public static TurnTcpBridgeFactory133_Factory create(Provider<OkHttpClient> bareProvider,
      Provider<TokenStorage> tokensProvider, Provider<OriginRouting133> originsProvider,
      Provider<TokenRefresher> refresherProvider) {
    return new TurnTcpBridgeFactory133_Factory(bareProvider, tokensProvider, originsProvider, refresherProvider);
  }

  public static TurnTcpBridgeFactory133 newInstance(OkHttpClient bare, TokenStorage tokens,
      OriginRouting133 origins, TokenRefresher refresher) {
    return new TurnTcpBridgeFactory133(bare, tokens, origins, refresher);
  }
}
