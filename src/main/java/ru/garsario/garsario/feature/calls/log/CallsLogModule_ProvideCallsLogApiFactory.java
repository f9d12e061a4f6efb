/*
 * Supplies the CallsLogApi to the dependency graph: get takes a Retrofit from the stored provider
 * and passes it to the static provideCallsLogApi, which delegates to the CallsLogModule singleton.
 */
package ru.garsario.garsario.feature.calls.log;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class CallsLogModule_ProvideCallsLogApiFactory implements Factory<CallsLogApi> {
  private final Provider<Retrofit> retrofitProvider;

  private CallsLogModule_ProvideCallsLogApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CallsLogApi get() {
    return provideCallsLogApi(retrofitProvider.get());
  }

  public static CallsLogModule_ProvideCallsLogApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new CallsLogModule_ProvideCallsLogApiFactory(retrofitProvider);
  }

  public static CallsLogApi provideCallsLogApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module method returns null, so no caller ever
    // receives a null CallsLogApi from this factory.
    return Preconditions.checkNotNullFromProvides(CallsLogModule.INSTANCE.provideCallsLogApi(retrofit));
  }
}
