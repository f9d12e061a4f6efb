/*
 * Builds the Retrofit instance through NetworkModule.provideRetrofit from an OkHttpClient and the
 * API prefix string. get resolves the client first and the prefix second on each call. The result
 * is null-checked before it is returned.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  // Which of the OkHttpClient bindings arrives here is decided by how the graph wires this
  // provider.
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<String> apiPrefixProvider;

  private NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<String> apiPrefixProvider) {
    this.clientProvider = clientProvider;
    this.apiPrefixProvider = apiPrefixProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(clientProvider.get(), apiPrefixProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider,
      Provider<String> apiPrefixProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, apiPrefixProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client, String apiPrefix) {
    // A null result from provideRetrofit raises a NullPointerException here instead of reaching
    // the code that asked for Retrofit.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, apiPrefix));
  }
}
