package ru.garsario.garsario.testing

import java.io.File
import java.util.concurrent.TimeUnit
import ru.garsario.garsario.core.config.AppConfig

/**
 * Runs the backend stand-in (`stubs/server.js`) on a free port of this machine and points the app at
 * it through [AppConfig.SERVER_PROPERTY]. Needs `npm ci --prefix stubs` first.
 */
class StubServer(env: Map<String, String> = emptyMap()) : AutoCloseable {
    private val process: Process = ProcessBuilder("node", "stubs/server.js", "--port", "0", "--host", "127.0.0.1")
        .directory(File(System.getProperty("user.dir")))
        .redirectErrorStream(true)
        .apply { environment().putAll(env) }
        .start()

    val url: String = process.inputStream.bufferedReader().let { out ->
        generateSequence { out.readLine() }
            .firstNotNullOfOrNull { Regex("""on (http://127\.0\.0\.1:\d+)""").find(it)?.groupValues?.get(1) }
            ?: error("stub server did not start")
    }

    init {
        System.setProperty(AppConfig.SERVER_PROPERTY, url)
        // Keep draining the server's output so it never blocks on a full pipe.
        Thread { process.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
    }

    override fun close() {
        System.clearProperty(AppConfig.SERVER_PROPERTY)
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
