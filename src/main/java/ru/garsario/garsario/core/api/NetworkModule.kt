/*
 * Builds the app's HTTP stack for dependency injection. A shared routing instance is fed network
 * changes, a bare client gets timeouts, identity headers and that routing, and the API client adds
 * authorization, account-block detection, optional diagnostics and a token authenticator. Retrofit
 * then runs its JSON calls over that API client.
 */
package ru.garsario.garsario.core.api

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.garsario.garsario.core.net.InternetWatch111
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    private const val USER_AGENT = "XION-Android/1.31.0 (283; native)"

    /** App channel identity headers sent with every request. */
    private const val HEON_CHANNEL = "site"
    private const val HEON_PLATFORM = "android"
    /**
     * Kept equal to the build number inside USER_AGENT, so both identify the same build.
     */
    private const val HEON_BUILD = "283"

    /**
     * Installed on the bare client, so the API client derived from it also sends these headers on
     * every request.
     */
    private val userAgent =
        Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", USER_AGENT)
                    .header("X-HEON-Channel", HEON_CHANNEL)
                    .header("X-HEON-Platform", HEON_PLATFORM)
                    .header("X-HEON-Build", HEON_BUILD)
                    .build(),
            )
        }

    /**
     * Shared routing instance, fed with the current network and then with every network change.
     */
    @Provides
    @Singleton
    fun provideOriginRouting133(
        @ApplicationContext context: Context,
        scope: CoroutineScope,
    ): OriginRouting133 {
        val routing = OriginRouting133.shared
        // The current state is reported before subscribing to changes, so routing has a network
        // value even if no change ever arrives.
        val watch = InternetWatch111(context)
        // A network known to be absent is reported as null.
        watch.current().let { routing.networkChanged(if (it.present == false) null else it.pathId) }
        // Collection runs in the injected scope and keeps feeding routing for as long as that
        // scope is active.
        scope.launch {
            watch.changes().collect { s -> routing.networkChanged(if (s.present == false) null else s.pathId) }
        }
        return routing
    }

    /**
     * Retrofit's base URL appends a trailing slash to this prefix, so relative endpoint paths
     * resolve under it.
     */
    @Provides
    @Named("apiPrefix")
    fun provideApiPrefix(): String = "https://backend.example/api"

    /**
     * Base transport client without authorization, with routing installed.
     */
    @Provides
    @Named("bare")
    @Singleton
    fun provideBareClient(
        routing: OriginRouting133 = OriginRouting133.shared,
    ): OkHttpClient = routing.install(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(userAgent),
    )
        .build()

    /**
     * The auth header interceptor is added before the account-block one, so the request the block
     * check inspects already carries Authorization.
     */
    @Provides
    @Singleton
    fun provideApiClient(
        @Named("bare") bare: OkHttpClient,
        authHeader: AuthHeaderInterceptor,
        authenticator: TokenAuthenticator,
        accountBlock: AccountBlockInterceptor,
        diagnostics: DiagnosticsInterceptor? = null,
    ): OkHttpClient =
        bare.newBuilder()
            .addInterceptor(authHeader)
            .addInterceptor(accountBlock)
            .apply {
                // When present, diagnostics sits after account-block, so it sees the request after
                // the auth and block interceptors.
                if (diagnostics != null) addInterceptor(diagnostics)
            }
            .authenticator(authenticator)
            .build()

    @Provides
    @Singleton
    fun provideRetrofit(
        client: OkHttpClient,
        @Named("apiPrefix") apiPrefix: String,
    ): Retrofit =
        Retrofit.Builder()
            .baseUrl("$apiPrefix/")
            .client(client)
            .addConverterFactory(xionJson.asConverterFactory("application/json; charset=utf-8".toMediaType()))
            .build()
}
