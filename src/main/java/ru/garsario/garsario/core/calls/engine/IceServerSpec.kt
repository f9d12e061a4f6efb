/*
 * Holds one ICE server entry: its URLs plus optional TURN credentials.
 */
package ru.garsario.garsario.core.calls.engine

data class IceServerSpec(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
