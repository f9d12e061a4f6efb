package ru.garsario.garsario.feature.auth.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.Multibinds
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
abstract class AuthModule {

    /**
     * Declares the [SessionHooks] multibinding set so that it can be injected even when no
     * hook is contributed to it.
     */
    @Multibinds
    abstract fun sessionHooks(): Set<SessionHooks>

    companion object {
        // Singleton scope keeps one AuthApi proxy per component instead of calling create on every
        // injection.
        @Provides @Singleton
        fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)
    }
}
