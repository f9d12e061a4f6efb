/*
 * Creates HttpConnectionProbe111 instances from an OkHttpClient and an OriginRouting133. create
 * captures both providers, and each get resolves them and passes them through newInstance to the
 * constructor.
 */
package ru.garsario.garsario.core.net;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class HttpConnectionProbe111_Factory implements Factory<HttpConnectionProbe111> {
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<OriginRouting133> routingProvider;

  private HttpConnectionProbe111_Factory(Provider<OkHttpClient> bareProvider,
      Provider<OriginRouting133> routingProvider) {
    this.bareProvider = bareProvider;
    this.routingProvider = routingProvider;
  }

  @Override
  public HttpConnectionProbe111 get() {
    // The client and the routing object are fetched on every get, so the probe receives whatever
    // instances those providers hand out at that moment.
    return newInstance(bareProvider.get(), routingProvider.get());
  }

  public static HttpConnectionProbe111_Factory create(Provider<OkHttpClient> bareProvider,
      Provider<OriginRouting133> routingProvider) {
    return new HttpConnectionProbe111_Factory(bareProvider, routingProvider);
  }

  /**
   * This is the static path for building a probe from existing objects, and it bypasses the
   * providers.
   */
  public static HttpConnectionProbe111 newInstance(OkHttpClient bare,
      OriginRouting133 routing) {
    return new HttpConnectionProbe111(bare, routing);
  }
}
