/*
 * Builds FamiliesApi instances by taking a Retrofit object from a provider and passing it to
 * FamiliesModule.INSTANCE.provideFamiliesApi.
 */
package ru.garsario.garsario.feature.families.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class FamiliesModule_ProvideFamiliesApiFactory implements Factory<FamiliesApi> {
  private final Provider<Retrofit> retrofitProvider;

  private FamiliesModule_ProvideFamiliesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FamiliesApi get() {
    // Each get() asks the provider for Retrofit again, so the result depends on what that provider
    // returns at the time.
    return provideFamiliesApi(retrofitProvider.get());
  }

  public static FamiliesModule_ProvideFamiliesApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new FamiliesModule_ProvideFamiliesApiFactory(retrofitProvider);
  }

  public static FamiliesApi provideFamiliesApi(Retrofit retrofit) {
    // If the module method returns null, the call fails here instead of passing null to callers.
    return Preconditions.checkNotNullFromProvides(FamiliesModule.INSTANCE.provideFamiliesApi(retrofit));
  }
}
