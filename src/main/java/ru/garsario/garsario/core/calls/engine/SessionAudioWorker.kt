/*
 * Gives one session a view of the coordinator's shared audio control. Routing requests go through
 * the session's route or setRoute, and audio resources are activated only while this session is
 * the coordinator's selected one. Device queries pass straight through.
 */
package ru.garsario.garsario.core.calls.engine

class SessionAudioWorker(
    private val coordinator: CallSessionCoordinator,
    private val session: CallSessionCoordinator.Session,
) : CallAudioControl {
    private val delegate = coordinator.audio

    override fun startCommMode(listener: CallAudioControl.Listener) {
        session.listener = listener
        // A session that is not selected only stores its listener and leaves resources alone.
        if (coordinator.selected === session) coordinator.activateResources()
    }

    override fun stopCommMode() { session.listener = null; coordinator.settleResources() }

    override fun setSpeaker(on: Boolean) = session.route { coordinator.audio.setSpeaker(on) }

    override fun routeReceiver() = session.route(coordinator.audio::routeReceiver)

    override fun preferBluetooth() = session.route(coordinator.audio::preferBluetooth)

    override fun select(id: String): Boolean {
        session.setRoute { coordinator.audio.select(id) }
        // The selection is always handed to setRoute, but it reaches the device only when this
        // session is selected and still open. Otherwise the method reports true without touching
        // audio.
        return if (coordinator.selected === session && !session.closed) coordinator.audio.select(id) else true
    }

    override fun devices() = delegate.devices()

    override fun hasBluetoothOutput() = delegate.hasBluetoothOutput()
}
