/*
 * Hilt module that supplies the calls log API from the app-wide Retrofit instance.
 */
package ru.garsario.garsario.feature.calls.log

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object CallsLogModule {
    /**
     * Retrofit builds the implementation, and the singleton scope keeps one shared instance.
     */
    @Provides
    @Singleton
    fun provideCallsLogApi(retrofit: Retrofit): CallsLogApi = retrofit.create(CallsLogApi::class.java)
}
