/*
 * Supplies the ReadsApi dependency by taking a Retrofit from its provider and handing it to the
 * ReadsModule singleton's provideReadsApi method.
 */
package ru.garsario.garsario.feature.reads.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ReadsModule_ProvideReadsApiFactory implements Factory<ReadsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ReadsModule_ProvideReadsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ReadsApi get() {
    // The provider is asked for a Retrofit on every call, and nothing is cached here.
    return provideReadsApi(retrofitProvider.get());
  }

  public static ReadsModule_ProvideReadsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ReadsModule_ProvideReadsApiFactory(retrofitProvider);
  }

  public static ReadsApi provideReadsApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // a null ReadsApi.
    return Preconditions.checkNotNullFromProvides(ReadsModule.INSTANCE.provideReadsApi(retrofit));
  }
}
