/*
 * Supplies MissedCallsApi by passing the resolved Retrofit instance to provideMissedCallsApi on
 * the MissedCallsModule singleton. Each get resolves Retrofit again and calls the module again, so
 * reuse depends on how the binding is scoped.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class MissedCallsModule_ProvideMissedCallsApiFactory implements Factory<MissedCallsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private MissedCallsModule_ProvideMissedCallsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MissedCallsApi get() {
    return provideMissedCallsApi(retrofitProvider.get());
  }

  public static MissedCallsModule_ProvideMissedCallsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new MissedCallsModule_ProvideMissedCallsApiFactory(retrofitProvider);
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException when the module returns null, so
   * consumers never receive a null API from this method.
   */
  public static MissedCallsApi provideMissedCallsApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(MissedCallsModule.INSTANCE.provideMissedCallsApi(retrofit));
  }
}
