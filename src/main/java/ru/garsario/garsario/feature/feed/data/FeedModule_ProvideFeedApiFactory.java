/*
 * Builds a FeedApi for Dagger by passing the Retrofit from its provider to
 * FeedModule.INSTANCE.provideFeedApi.
 */
package ru.garsario.garsario.feature.feed.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class FeedModule_ProvideFeedApiFactory implements Factory<FeedApi> {
  private final Provider<Retrofit> retrofitProvider;

  private FeedModule_ProvideFeedApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FeedApi get() {
    // Each call pulls a Retrofit again and asks the module again; this factory caches nothing
    // itself.
    return provideFeedApi(retrofitProvider.get());
  }

  public static FeedModule_ProvideFeedApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new FeedModule_ProvideFeedApiFactory(retrofitProvider);
  }

  public static FeedApi provideFeedApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module returns null, so a null FeedApi never reaches
    // a caller.
    return Preconditions.checkNotNullFromProvides(FeedModule.INSTANCE.provideFeedApi(retrofit));
  }
}
