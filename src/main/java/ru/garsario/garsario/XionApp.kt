package ru.garsario.garsario

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import javax.inject.Named
import okhttp3.OkHttpClient
import ru.garsario.garsario.app.AppStartup
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics

/**
 * The application: injected before [onCreate] returns, it starts the diagnostics and the
 * app-scoped loops, and gives coil its image loader.
 */
@HiltAndroidApp
class XionApp : Hilt_XionApp(), SingletonImageLoader.Factory {
    @Inject lateinit var startup: AppStartup
    @Inject lateinit var diagnostics: RuntimeDiagnostics
    @Inject @field:Named("bare") lateinit var http: OkHttpClient
    @Inject lateinit var tokens: TokenStorage

    override fun onCreate() {
        super.onCreate()
        diagnostics.start()
        startup.start()
    }

    /** Images load through the app's bare client, so they take the same routes as its other requests. */
    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { http })) }
            .build()
}
