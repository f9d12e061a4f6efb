/*
 * Supplies the bare OkHttpClient by passing an OriginRouting133 to
 * NetworkModule.provideBareClient. get resolves the routing provider on each call. The result is
 * checked for null before it is handed to callers such as the API client and Retrofit factories.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.net.OriginRouting133;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetworkModule_ProvideBareClientFactory implements Factory<OkHttpClient> {
  private final Provider<OriginRouting133> routingProvider;

  private NetworkModule_ProvideBareClientFactory(Provider<OriginRouting133> routingProvider) {
    this.routingProvider = routingProvider;
  }

  @Override
  public OkHttpClient get() {
    // The routing value is resolved every time, so any sharing of one routing object between
    // clients comes from how routingProvider is scoped.
    return provideBareClient(routingProvider.get());
  }

  public static NetworkModule_ProvideBareClientFactory create(
      Provider<OriginRouting133> routingProvider) {
    return new NetworkModule_ProvideBareClientFactory(routingProvider);
  }

  public static OkHttpClient provideBareClient(OriginRouting133 routing) {
    // A null from the module is turned into a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideBareClient(routing));
  }
}
