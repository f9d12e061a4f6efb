package ru.garsario.garsario.core.net

interface NetPlatform {
    fun activeKind(): NetKind
    /** Starts reporting to [listener]; closing the result stops watching. */
    fun watch(listener: Listener): AutoCloseable
    /**
     * Loss is reported apart from any kind value.
     */
    interface Listener {
        fun onKind(kind: NetKind)
        fun onLost()
    }
}
