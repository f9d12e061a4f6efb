/*
 * Provides PushBindingApi128 by passing a Retrofit instance to the module companion's api method.
 * get resolves Retrofit and delegates to the static api.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class PushBindingModule128_Companion_ApiFactory implements Factory<PushBindingApi128> {
  private final Provider<Retrofit> retrofitProvider;

  private PushBindingModule128_Companion_ApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PushBindingApi128 get() {
    // Retrofit is resolved on each get, and the api is rebuilt from it every time, because this
    // factory caches nothing.
    return api(retrofitProvider.get());
  }

  public static PushBindingModule128_Companion_ApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new PushBindingModule128_Companion_ApiFactory(retrofitProvider);
  }

  public static PushBindingApi128 api(Retrofit retrofit) {
    // A null result from the companion method is turned into a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(PushBindingModule128.Companion.api(retrofit));
  }
}
