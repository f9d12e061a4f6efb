/*
 * Suspendable single-method probe; as a fun interface, a lambda can implement it.
 */
package ru.garsario.garsario.core.net

fun interface ConnectionProbe111 {
    suspend fun check(): ProbeResult111
}
