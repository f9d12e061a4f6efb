package ru.garsario.garsario.testing

import org.junit.rules.ExternalResource

/**
 * A [StubServer] around a whole test class, so it runs before the class's application is created
 * (with the key store stand-in the app's token store needs):
 * `companion object { @get:ClassRule @JvmStatic val stub = StubServerRule() }`.
 */
class StubServerRule(private val env: Map<String, String> = emptyMap()) : ExternalResource() {
    lateinit var server: StubServer
        private set

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server = StubServer(env)
    }

    override fun after() = server.close()
}
