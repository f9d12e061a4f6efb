/*
 * Supplies AnnouncementsApi from a Retrofit instance by delegating to the provider method on the
 * AnnouncementsModule singleton. create stores the Retrofit provider, and each get resolves it
 * anew before building the API.
 */
package ru.garsario.garsario.feature.announcements.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class AnnouncementsModule_ProvideAnnouncementsApiFactory implements Factory<AnnouncementsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AnnouncementsModule_ProvideAnnouncementsApiFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AnnouncementsApi get() {
    return provideAnnouncementsApi(retrofitProvider.get());
  }

  public static AnnouncementsModule_ProvideAnnouncementsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AnnouncementsModule_ProvideAnnouncementsApiFactory(retrofitProvider);
  }

  public static AnnouncementsApi provideAnnouncementsApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive a null AnnouncementsApi from this path.
    return Preconditions.checkNotNullFromProvides(AnnouncementsModule.INSTANCE.provideAnnouncementsApi(retrofit));
  }
}
