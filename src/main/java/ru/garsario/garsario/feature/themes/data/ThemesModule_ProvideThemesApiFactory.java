/*
 * Exposes, as a Dagger factory, the ThemesApi that ThemesModule builds from a Retrofit instance.
 */
package ru.garsario.garsario.feature.themes.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ThemesModule_ProvideThemesApiFactory implements Factory<ThemesApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ThemesModule_ProvideThemesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ThemesApi get() {
    return provideThemesApi(retrofitProvider.get());
  }

  public static ThemesModule_ProvideThemesApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ThemesModule_ProvideThemesApiFactory(retrofitProvider);
  }

  public static ThemesApi provideThemesApi(Retrofit retrofit) {
    // ThemesModule is reached through its INSTANCE singleton. checkNotNullFromProvides throws if
    // the module returns null, so a null API never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(ThemesModule.INSTANCE.provideThemesApi(retrofit));
  }
}
