package ru.garsario.garsario.feature.chats.ui.media.attach

class PickerOwnerFence116(
    private val monitor: Any,
    private val currentOwner: () -> PickerOwner116?,
) {
    /**
     * Taken once at construction. A null owner makes current and run always fail.
     */
    val captured: PickerOwner116? = synchronized(monitor) { currentOwner() }

    fun current(): Boolean = synchronized(monitor) { captured != null && currentOwner() == captured }

    /**
     * Runs [action] while holding the monitor, only if the captured owner is still the current one.
     */
    fun run(action: () -> Unit): Boolean = synchronized(monitor) {
        // Checked by equals, so a new epoch for the same account fails too.
        if (captured == null || currentOwner() != captured) return false
        action()
        true
    }
}
