package ru.garsario.garsario.core.net

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.testing.StubServer

/** What the offline banner rests on: a reachable server reads as reachable, a gone one as unreachable. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpConnectionProbe111Test {
    @Test
    fun serverUpIsReachableAndServerGoneIsUnreachable() = runBlocking {
        val routing = OriginRouting133.shared
        val probe = HttpConnectionProbe111(NetworkModule.provideBareClient(routing), routing)
        val url = StubServer().use { stub ->
            assertEquals(ProbeResult111.Reachable, probe.check())
            stub.url
        }
        // Still pointed at the same address, where nothing answers any more.
        System.setProperty(AppConfig.SERVER_PROPERTY, url)
        try {
            assertEquals(ProbeResult111.Unreachable, probe.check())
        } finally {
            System.clearProperty(AppConfig.SERVER_PROPERTY)
        }
    }
}
