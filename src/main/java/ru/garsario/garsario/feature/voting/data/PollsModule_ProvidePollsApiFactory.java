/*
 * Supplies PollsApi to Dagger by taking a Retrofit from the stored provider on each get call. It
 * forwards that Retrofit to the static providePollsApi, which delegates to the PollsModule
 * singleton and rejects a null result.
 */
package ru.garsario.garsario.feature.voting.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class PollsModule_ProvidePollsApiFactory implements Factory<PollsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private PollsModule_ProvidePollsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PollsApi get() {
    return providePollsApi(retrofitProvider.get());
  }

  public static PollsModule_ProvidePollsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new PollsModule_ProvidePollsApiFactory(retrofitProvider);
  }

  public static PollsApi providePollsApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing API fails
    // here at injection time rather than at first use.
    return Preconditions.checkNotNullFromProvides(PollsModule.INSTANCE.providePollsApi(retrofit));
  }
}
