/*
 * Registers one app-wide DeviceLinkApi with Hilt, built from the injected Retrofit instance.
 */
package ru.garsario.garsario.feature.devices.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object DeviceLinkModule {
    /**
     * The singleton scope makes every injection share one Retrofit-generated proxy.
     */
    @Provides @Singleton
    fun provideDeviceLinkApi(retrofit: Retrofit): DeviceLinkApi = retrofit.create(DeviceLinkApi::class.java)
}
