/*
 * Provides one RuntimeApi for the whole app, created from the injected Retrofit instance.
 */
package ru.garsario.garsario.core.runtime

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module @InstallIn(SingletonComponent::class) object RuntimeModule { @Provides @Singleton fun api(retrofit: Retrofit): RuntimeApi=retrofit.create(RuntimeApi::class.java) }
