/*
 * Supplies a StatusesApi to the Dagger graph: get pulls a Retrofit from its provider and hands it
 * to StatusesModule.INSTANCE.provideStatusesApi through the static provideStatusesApi.
 */
package ru.garsario.garsario.feature.statuses.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class StatusesModule_ProvideStatusesApiFactory implements Factory<StatusesApi> {
  private final Provider<Retrofit> retrofitProvider;

  private StatusesModule_ProvideStatusesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public StatusesApi get() {
    return provideStatusesApi(retrofitProvider.get());
  }

  public static StatusesModule_ProvideStatusesApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new StatusesModule_ProvideStatusesApiFactory(retrofitProvider);
  }

  public static StatusesApi provideStatusesApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module method returns null, so a null API fails here
    // instead of at its first use.
    return Preconditions.checkNotNullFromProvides(StatusesModule.INSTANCE.provideStatusesApi(retrofit));
  }
}
