/*
 * Routes voice-message playback between the earpiece and the loudspeaker from proximity readings,
 * and turns the screen off while the phone is held to the ear. handset() decides whether the
 * earpiece route is allowed. beginRoute() saves the current audio mode, speaker flag and
 * communication device, then takes a lease by switching to in-communication mode. listen()
 * delivers near/far readings, route() applies them, and screenOff() holds a proximity wake lock.
 * endRoute() gives the lease back and restores the saved state only if nobody else changed the
 * route. The leased flag gates route, screenOff and endRoute, so beginRoute must succeed first.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import ru.garsario.garsario.core.calls.audio.AudioDeviceList

/**
 * callActive is checked again before each change, so an active call always wins.
 * communicationAttributes receives true when the lease starts and false when it ends.
 * environmentChanged fires when an audio device is added or removed.
 */
internal class AndroidVoiceProximity(
    context: Context,
    private val callActive: () -> Boolean,
    private val communicationAttributes: (Boolean) -> Unit,
    private val environmentChanged: () -> Unit
) : VoiceProximity.Port {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    private val sensor = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    /**
     * True only between a successful beginRoute and the next endRoute.
     */
    private var leased = false
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    /**
     * Pre-S record of the speaker state that route last set. endRoute compares it with the live
     * flag to tell whether someone else changed the route.
     */
    private var selectedSpeaker = false
    /**
     * S+ id of the device that route last set. While it is null, endRoute treats the route as
     * unchanged.
     */
    private var selectedDeviceId: Int? = null
    private var previousDevice: AudioDeviceInfo? = null
    private var lock: PowerManager.WakeLock? = null
    private var listener: SensorEventListener? = null
    private var deviceListener: AudioDeviceCallback? = null

    /**
     * Returns true only when several conditions hold: a proximity sensor and the proximity wake
     * lock are supported, no call is active, the mode is normal (or in-communication under our own
     * lease), and SCO is off. The earpiece must also be present with no Bluetooth or wired output.
     * Any RuntimeException yields false.
     */
    fun handset(): Boolean {
        try {
            val audio = audio ?: return false
            if (sensor == null || power?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) != true ||
                callActive() ||
                audio.mode == AudioManager.MODE_IN_CALL ||
                audio.mode == AudioManager.MODE_RINGTONE ||
                (audio.mode != AudioManager.MODE_NORMAL && !(leased && audio.mode == AudioManager.MODE_IN_COMMUNICATION)) ||
                audio.isBluetoothScoOn
            ) {
                return false
            }
            // For example, plugging in wired headphones makes the none-check fail, so the result
            // is false.
            val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            return outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } &&
                outputs.none { AudioDeviceList.isBluetoothType(it.type) || AudioDeviceList.isWiredType(it.type) }
        } catch (e: RuntimeException) {
        }
        return false
    }

    override fun beginRoute(): Boolean {
        if (!handset()) return false
        val manager = audio ?: return false
        return try {
            // callActive is checked both before and after capturing state, so a call that starts
            // meanwhile aborts before the mode changes. leased is still false at that point, so
            // endRoute would ignore it and the captured device is dropped here.
            if (callActive()) return false
            previousMode = manager.mode
            previousSpeaker = manager.isSpeakerphoneOn
            selectedSpeaker = previousSpeaker
            previousDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.communicationDevice
            } else {
                null
            }
            if (callActive()) {
                previousDevice = null
                return false
            }
            leased = true
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            communicationAttributes(true)
            true
        } catch (e: RuntimeException) {
            // If the failure came after leased was set, this restores the saved state; otherwise
            // endRoute returns at once.
            endRoute(restore = true)
            false
        }
    }

    override fun listen(onNear: (Boolean) -> Unit): Boolean {
        val manager = sensors ?: return false
        val source = sensor ?: return false
        val next = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Readings with an empty values array are ignored.
                if (event.values.size == 0) return
                // Near when the reading is below the sensor range, capped at 5 cm.
                onNear(event.values[0].isFinite() && event.values[0] < minOf(source.maximumRange, 5f))
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
        }
        // The listener is stored before registration so that unlisten can detach it even if
        // registration throws.
        listener = next
        return try {
            // Sensor and device events are delivered on the main thread.
            val handler = Handler(Looper.getMainLooper())
            val registered = manager.registerListener(next, source, SensorManager.SENSOR_DELAY_NORMAL, handler)
            // The device callback is attached only when sensor registration succeeded. The return
            // value reflects the sensor registration alone.
            if (registered) {
                val devices = object : AudioDeviceCallback() {
                    override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) = environmentChanged()
                    override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) = environmentChanged()
                }
                deviceListener = devices
                audio?.registerAudioDeviceCallback(devices, handler)
            }
            registered
        } catch (e: RuntimeException) {
            false
        }
    }

    /**
     * Unregistration errors are swallowed and both fields are cleared in every case, so a call
     * with nothing registered does nothing.
     */
    override fun unlisten() {
        listener?.let { registered ->
            try {
                sensors?.unregisterListener(registered)
            } catch (e: RuntimeException) {
            }
        }
        listener = null
        deviceListener?.let { registered ->
            try {
                audio?.unregisterAudioDeviceCallback(registered)
            } catch (e: RuntimeException) {
            }
        }
        deviceListener = null
    }

    override fun route(near: Boolean): Boolean {
        val manager = audio ?: return false
        // handset() runs again on every reading, so attaching a headset mid-playback stops further
        // switching.
        if (!leased || !handset()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val targetType = if (near) AudioDeviceInfo.TYPE_BUILTIN_EARPIECE else AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                // On S+, if no device of the target type is available, the method returns false
                // and nothing changes.
                val device = manager.availableCommunicationDevices.firstOrNull { it.type == targetType } ?: return false
                if (callActive()) return false
                if (!manager.setCommunicationDevice(device)) return false
                selectedDeviceId = device.id
            } else {
                if (callActive()) return false
                // Before S, near turns the speakerphone off and far turns it on.
                @Suppress("DEPRECATION") manager.isSpeakerphoneOn = !near
                selectedSpeaker = !near
            }
            true
        } catch (e: RuntimeException) {
            false
        }
    }

    override fun screenOff(off: Boolean) {
        try {
            // The lock is released whenever the screen should stay on, a call is active or there
            // is no lease. The field is cleared in finally so the next acquire builds a fresh
            // lock.
            if (!off || callActive() || !leased) {
                try {
                    val current = lock
                    if (current?.isHeld == true) current.release()
                } finally {
                    lock = null
                }
                return
            }
            // The existing lock is reused if there is one. Non-reference-counting means a single
            // release undoes any number of acquires.
            val wake = lock ?: power?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "HEON:VoiceProximity")
                ?.apply { setReferenceCounted(false); lock = this }
            if (wake != null && !wake.isHeld) wake.acquire()
        } catch (e: RuntimeException) {
        }
    }

    override fun endRoute(restore: Boolean) {
        // A second call finds leased false and returns immediately.
        if (!leased) return
        leased = false
        val manager = audio
        try {
            // Nothing is restored if the caller declined, a call is active or the mode was changed
            // elsewhere. Even then, finally still clears the device fields and signals false.
            if (!restore || callActive() || manager == null || manager.mode != AudioManager.MODE_IN_COMMUNICATION) return
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val bluetoothOutputAvailable = devices.any { AudioDeviceList.isBluetoothType(it.type) || AudioDeviceList.isWiredType(it.type) }
            val routeChanged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Example: route set the earpiece with id 7 and the current communication device
                // has id 3, so routeChanged is true and restore is skipped unless an external
                // output is present.
                selectedDeviceId?.let { manager.communicationDevice?.id != it } == true
            } else {
                @Suppress("DEPRECATION") manager.isSpeakerphoneOn != selectedSpeaker
            }
            // Restore only if the route is still ours, or an external output has appeared.
            if (!routeChanged || bluetoothOutputAvailable) {
                if (!callActive()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val deviceToRestore = previousDevice
                        // When an external output is present, the communication device is cleared
                        // rather than forced back, leaving routing to the system.
                        if (bluetoothOutputAvailable || deviceToRestore == null || !manager.setCommunicationDevice(deviceToRestore)) {
                            manager.clearCommunicationDevice()
                        }
                    } else {
                        @Suppress("DEPRECATION") manager.isSpeakerphoneOn = previousSpeaker
                    }
                    // callActive is rechecked right before the mode is restored.
                    if (!callActive()) manager.mode = previousMode
                }
            }
        } catch (e: RuntimeException) {
        } finally {
            selectedDeviceId = null
            previousDevice = null
            communicationAttributes(false)
        }
    }
}
