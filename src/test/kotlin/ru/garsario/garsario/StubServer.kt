package ru.garsario.garsario

import kotlin.concurrent.thread
import ru.garsario.garsario.core.config.AppConfig

/**
 * Starts the backend stand-in (stubs/server.js, packages installed by `npm ci --prefix stubs`) once
 * per test JVM on a free port and points the app at it through
 * [AppConfig.SERVER_PROPERTY].
 */
object StubServer {
    val url: String by lazy {
        val process = ProcessBuilder("node", "stubs/server.js", "--port", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        val line = generateSequence { out.readLine() }.firstOrNull { it.startsWith("[stub]") }
            ?: error("stub server did not start")
        thread(isDaemon = true) { out.forEachLine { } }
        Regex("http://\\S+").find(line)!!.value.also { System.setProperty(AppConfig.SERVER_PROPERTY, it) }
    }
}
