/*
 * Supplies a ModerationApi to the Dagger graph. It takes a Retrofit from its provider and passes
 * it to ModerationModule.INSTANCE.provideModerationApi, and Preconditions.checkNotNullFromProvides
 * rejects a null result.
 */
package ru.garsario.garsario.feature.moderation.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ModerationModule_ProvideModerationApiFactory implements Factory<ModerationApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ModerationModule_ProvideModerationApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ModerationApi get() {
    // The Retrofit provider is asked again on every call, and this class keeps no ModerationApi of
    // its own.
    return provideModerationApi(retrofitProvider.get());
  }

  public static ModerationModule_ProvideModerationApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ModerationModule_ProvideModerationApiFactory(retrofitProvider);
  }

  /**
   * Static, so the graph can call the module method directly with a Retrofit it already holds.
   */
  public static ModerationApi provideModerationApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ModerationModule.INSTANCE.provideModerationApi(retrofit));
  }
}
