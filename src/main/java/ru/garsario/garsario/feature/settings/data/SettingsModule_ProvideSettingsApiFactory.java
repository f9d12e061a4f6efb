/*
 * Produces SettingsApi by asking a Retrofit provider for its instance. That instance is handed to
 * provideSettingsApi on SettingsModule's singleton INSTANCE.
 */
package ru.garsario.garsario.feature.settings.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class SettingsModule_ProvideSettingsApiFactory implements Factory<SettingsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private SettingsModule_ProvideSettingsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SettingsApi get() {
    return provideSettingsApi(retrofitProvider.get());
  }

  /**
   * The constructor is private, so create() is the only way to obtain this factory.
   */
  public static SettingsModule_ProvideSettingsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new SettingsModule_ProvideSettingsApiFactory(retrofitProvider);
  }

  public static SettingsApi provideSettingsApi(Retrofit retrofit) {
    // A null result from the module method is rejected here with an exception instead of being
    // injected.
    return Preconditions.checkNotNullFromProvides(SettingsModule.INSTANCE.provideSettingsApi(retrofit));
  }
}
