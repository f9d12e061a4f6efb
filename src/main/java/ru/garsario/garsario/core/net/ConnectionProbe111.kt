package ru.garsario.garsario.core.net

interface ConnectionProbe111 {
    /**
     * Each call yields one probe result.
     */
    suspend fun check(): ProbeResult111
}
