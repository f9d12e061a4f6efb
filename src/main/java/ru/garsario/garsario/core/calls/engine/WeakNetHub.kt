package ru.garsario.garsario.core.calls.engine

// Combines the weak-network state of every live call into one SDP step and one
// poor-link flag.
class WeakNetHub {
    private val live = mutableSetOf<WeakNetMonitor>()

    var sdpStep = AUDIO_START_STEP
        private set

    var poorLink = false
        private set

    val sdpPtime: Int get() = AUDIO_STEPS[sdpStep].ptime

    /**
     * The hub's sdpStep and poorLink change only when sync() runs after add or remove.
     */
    fun add(m: WeakNetMonitor) {
        live += m
    }

    fun remove(m: WeakNetMonitor) {
        live -= m
    }

    // The lowest step among adapting monitors wins; with none adapting the start
    // step applies. Any poor link marks the hub poor.
    fun sync() {
        // Starting at the top step, adapting monitors can only lower it; monitors at steps 1 and 3
        // give 1.
        var step = AUDIO_STEPS.size - 1
        var adapting = false
        var poor = false
        for (m in live) {
            if (m.adapt) {
                adapting = true
                if (m.step < step) step = m.step
            }
            if (m.poorLink) poor = true
        }
        sdpStep = if (adapting) step else AUDIO_START_STEP
        poorLink = poor
    }
}
