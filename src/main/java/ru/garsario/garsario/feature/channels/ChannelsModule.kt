/*
 * Registers the channels API with Hilt as one Retrofit-built singleton and adds ChannelHeaders to
 * the application's set of SessionHooks, so anything injecting that set also receives it.
 */
package ru.garsario.garsario.feature.channels

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import javax.inject.Singleton
import retrofit2.Retrofit
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
object ChannelsModule {
    @Provides @Singleton fun api(retrofit: Retrofit): ChannelsApi =
        retrofit.create(ChannelsApi::class.java)

    @Provides @IntoSet fun headerSessionHook(headers: ChannelHeaders): SessionHooks = headers
}
