package ru.garsario.garsario.feature.calls.log

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object CallsLogModule {
    /**
     * One shared proxy, built on the injected Retrofit, whose base URL and converters it uses.
     */
    @Provides
    @Singleton
    fun provideCallsLogApi(retrofit: Retrofit): CallsLogApi = retrofit.create(CallsLogApi::class.java)
}
