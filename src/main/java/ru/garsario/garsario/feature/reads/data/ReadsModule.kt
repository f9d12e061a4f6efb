package ru.garsario.garsario.feature.reads.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object ReadsModule {
    @Provides @Singleton
    fun provideReadsApi(retrofit: Retrofit): ReadsApi = retrofit.create(ReadsApi::class.java)
}
