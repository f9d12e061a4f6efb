package ru.garsario.garsario.ui.power

// Reference-counted keep-awake flag; the value seen before the first lease is restored after the last one is released.
class ScreenAwakeLeases118(
    private val read: () -> Boolean,
    private val write: (Boolean) -> Unit,
) {
    private var previous = false
    private val owners = mutableSetOf<Any>()

    fun acquire(): () -> Unit {
        // Only the first lease samples the value to restore; later leases would read the forced
        // true.
        if (owners.isEmpty()) previous = read()
        val owner = Any()
        owners += owner
        if (!read()) write(true)
        return {
            // Repeated release calls do nothing because the owner is already removed.
            if (owners.remove(owner) && owners.isEmpty() && read() != previous) {
                write(previous)
            }
        }
    }
}
