/*
 * Supplies the FormalTreeApi binding. get takes the current Retrofit from the stored provider and
 * passes it to provideFormalTreeApi, which delegates to the method of the same name on the
 * FormalTreeModule singleton.
 */
package ru.garsario.garsario.feature.tree.formal.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class FormalTreeModule_ProvideFormalTreeApiFactory implements Factory<FormalTreeApi> {
  private final Provider<Retrofit> retrofitProvider;

  private FormalTreeModule_ProvideFormalTreeApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FormalTreeApi get() {
    return provideFormalTreeApi(retrofitProvider.get());
  }

  public static FormalTreeModule_ProvideFormalTreeApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new FormalTreeModule_ProvideFormalTreeApiFactory(retrofitProvider);
  }

  public static FormalTreeApi provideFormalTreeApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing API fails
    // here rather than later at the first call site.
    return Preconditions.checkNotNullFromProvides(FormalTreeModule.INSTANCE.provideFormalTreeApi(retrofit));
  }
}
