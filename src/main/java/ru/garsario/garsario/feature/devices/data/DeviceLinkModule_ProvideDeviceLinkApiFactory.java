/*
 * Supplies DeviceLinkApi by passing a Retrofit instance from its provider to
 * DeviceLinkModule.INSTANCE.provideDeviceLinkApi. The module's result is null-checked before it is
 * returned, so a null makes injection fail at once.
 */
package ru.garsario.garsario.feature.devices.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class DeviceLinkModule_ProvideDeviceLinkApiFactory implements Factory<DeviceLinkApi> {
  private final Provider<Retrofit> retrofitProvider;

  private DeviceLinkModule_ProvideDeviceLinkApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DeviceLinkApi get() {
    // Retrofit is requested on each get, and the API object is not cached by this factory.
    return provideDeviceLinkApi(retrofitProvider.get());
  }

  public static DeviceLinkModule_ProvideDeviceLinkApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new DeviceLinkModule_ProvideDeviceLinkApiFactory(retrofitProvider);
  }

  public static DeviceLinkApi provideDeviceLinkApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, instead
    // of passing null on.
    return Preconditions.checkNotNullFromProvides(DeviceLinkModule.INSTANCE.provideDeviceLinkApi(retrofit));
  }
}
