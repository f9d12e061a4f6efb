/*
 * Builds a signed-out app session for Robolectric tests. It installs the key store provider,
 * starts or reuses a StubServer, and creates a TokenStore backed by the migration prefs and
 * keystore unwrapper. It then builds the app's OkHttp and Retrofit chain (auth header, token
 * refresh, account-block check) and an AuthRepository over it. close() cancels the repository's
 * coroutine scope and stops the server only if this session started it.
 */
package ru.garsario.garsario.testing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.AccountBlockInterceptor
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenAuthenticator
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.api.TokenStore
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.storage.migration.AndroidFlutterEspBackend
import ru.garsario.garsario.core.storage.migration.AndroidKeystoreAesKeyUnwrapper
import ru.garsario.garsario.core.storage.migration.FlutterSecureStoragePrefs
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository

/**
 * The app's token store, network stack and auth repository, put together as the DI modules put them
 * together, talking to a [StubServer] started with [stubEnv], or to [shared] when given (left running on close).
 * Call from a Robolectric test.
 */
class AppSession(stubEnv: Map<String, String> = emptyMap(), private val shared: StubServer? = null) : AutoCloseable {
    val stub: StubServer
    val tokens: TokenStore
    val bare: OkHttpClient
    val retrofit: Retrofit
    val auth: AuthRepository
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Runs before the token store and its keystore unwrapper are created.
        AndroidKeyStoreStandIn.install()
        // Starting a server sets AppConfig.SERVER_PROPERTY, so this happens before the network
        // stack below is built.
        stub = shared ?: StubServer(stubEnv)
        val context = ApplicationProvider.getApplicationContext<Application>()
        tokens = TokenStore(
            context,
            FlutterSecureStoragePrefs(context, AndroidFlutterEspBackend(context), AndroidKeystoreAesKeyUnwrapper(context), Dispatchers.IO),
        )
        // One SessionEvents instance is passed to the refresher, the block interceptor and the
        // repository alike.
        val events = SessionEvents()
        bare = NetworkModule.provideBareClient(OriginRouting133.shared)
        val prefix = NetworkModule.provideApiPrefix()
        val client = NetworkModule.provideApiClient(
            bare,
            AuthHeaderInterceptor(tokens),
            TokenAuthenticator(TokenRefresher(tokens, events, bare, prefix)),
            AccountBlockInterceptor(tokens, events),
        )
        retrofit = NetworkModule.provideRetrofit(client, prefix)
        auth = AuthRepository(retrofit.create(AuthApi::class.java), tokens, events, emptySet(), scope)
    }

    override fun close() {
        // Cancels any work the auth repository launched in this scope.
        scope.cancel()
        // A shared server belongs to whoever passed it in, so it keeps running.
        if (shared == null) stub.close()
    }
}
