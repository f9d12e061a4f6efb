/*
 * Produces the ChannelsApi by resolving Retrofit from the stored provider on each get(). It then
 * passes Retrofit to api() on the ChannelsModule singleton object and rejects a null result with a
 * NullPointerException.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChannelsModule_ApiFactory implements Factory<ChannelsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ChannelsModule_ApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChannelsApi get() {
    return api(retrofitProvider.get());
  }

  public static ChannelsModule_ApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ChannelsModule_ApiFactory(retrofitProvider);
  }

  public static ChannelsApi api(Retrofit retrofit) {
    // INSTANCE is the single object of the ChannelsModule module, so the call goes through that
    // object rather than a static method.
    return Preconditions.checkNotNullFromProvides(ChannelsModule.INSTANCE.api(retrofit));
  }
}
