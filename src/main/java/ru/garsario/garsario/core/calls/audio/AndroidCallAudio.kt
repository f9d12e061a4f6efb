package ru.garsario.garsario.core.calls.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.calls.engine.CallAudioControl
import ru.garsario.garsario.core.calls.engine.CallAudioDevice

/**
 * Android side of [CallAudioControl]: communication mode, audio focus, mic mute and output routing.
 *
 * All cross-thread state is guarded by [leaseLock] and stamped with a monotonically
 * increasing lease generation; focus, device and poll callbacks only act while their
 * lease is still current, and [stopCommMode] invalidates the generation and detaches
 * [listener] atomically, so nothing fires after stop.
 */
@Singleton
class AndroidCallAudio @Inject constructor(@ApplicationContext private val context: Context) : CallAudioControl {

    private val main = Handler(Looper.getMainLooper())
    private val leaseLock = Any()

    /** Callback handed in by the caller of [startCommMode]. Guarded by [leaseLock]. */
    @Volatile private var listener: CallAudioControl.Listener? = null

    /**
     * Typed Any because AudioFocusRequest does not exist below API 26.
     */
    private var focusRequest: Any? = null          // AudioFocusRequest on API 26+
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var deviceWatcher: AudioDeviceCallback? = null
    private var systemCallPoll: Runnable? = null
    private var haveFocus: Boolean = false
    private var micMutedBefore: Boolean = false
    private var systemInterrupted: Boolean = false
    private var commActive: Boolean = false
    private var leaseGeneration: Long = 0L
    /** The AudioManager, or null if it can't be obtained. */
    private val audio: AudioManager?
        get() = runCatching { context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }.getOrNull()

    /** True while comm mode is active and [generation] is the current lease. */
    private val isCurrentLease = { generation: Long -> commActive && leaseGeneration == generation }

    /** A system call owns AudioManager when it is in call or ringtone mode. */
    private fun systemCallInterrupted(am: AudioManager?): Boolean {
        val mode = am?.let { runCatching { it.mode }.getOrNull() }
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
    }

    /** Poll AudioManager mode every 500 ms while this lease is current. */
    private fun startSystemCallPoll(generation: Long) {
        val poll = object : Runnable {
            override fun run() {
                synchronized(leaseLock) {
                    // A run may already be queued when stopSystemCallPoll removes it, so both the
                    // lease and the poll's identity are re-checked under the lock before doing
                    // anything.
                    if (!isCurrentLease(generation) || systemCallPoll !== this) return
                    syncSystemInterruption(generation)
                    // syncSystemInterruption calls into the listener, which may stop or restart
                    // comm mode on this thread (the monitor is reentrant), so the lease is checked
                    // again before reposting.
                    if (isCurrentLease(generation) && systemCallPoll === this) {
                        main.postDelayed(this, 500L)
                    }
                }
            }
        }
        systemCallPoll = poll
        main.postDelayed(poll, 500L)
    }

    private fun stopSystemCallPoll() {
        val poll = systemCallPoll
        systemCallPoll = null
        poll?.let(main::removeCallbacks)
    }

    /** Report focus lost/gained to the listener when a system call starts or ends. */
    private fun syncSystemInterruption(generation: Long) {
        if (!isCurrentLease(generation)) return
        val am = audio
        val interrupted = systemCallInterrupted(am)
        // Only transitions are reported; repeated polls with the same mode stay silent.
        if (interrupted == systemInterrupted) return
        systemInterrupted = interrupted
        if (interrupted) {
            listener?.onFocusLost()
        } else {
            // The system call ended: reclaim communication mode and focus right away.
            am?.let { ensureCommMode(it) }
            requestCallFocus(generation)
            // Re-checked after the focus request, so onFocusGained is not reported if the lease
            // ended or the interruption came back in the meantime.
            if (isCurrentLease(generation) && !systemInterrupted) listener?.onFocusGained()
        }
    }

    /** Audio-focus listener bound to one lease generation. */
    private fun newFocusListener(generation: Long): AudioManager.OnAudioFocusChangeListener =
        object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(change: Int) {
                synchronized(leaseLock) {
                    if (!isCurrentLease(generation) || focusListener !== this) return
                    when (change) {
                        AudioManager.AUDIOFOCUS_LOSS,
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            // Cleared so the next requestCallFocus does not skip on haveFocus.
                            haveFocus = false
                            syncSystemInterruption(generation)
                        }
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            // Re-run the mode check rather than trusting the focus change alone.
                            haveFocus = true
                            syncSystemInterruption(generation)
                        }
                        // Other focus changes are ignored.
                    }
                }
            }
        }

    // ---- call-audio lifecycle ----------------------------------------------------------------

    override fun startCommMode(listener: CallAudioControl.Listener) {
        synchronized(leaseLock) {
            // The generation is bumped before teardown, so callbacks from the previous lease that
            // are waiting on the lock see a stale generation and return.
            val generation = leaseGeneration + 1
            leaseGeneration = generation
            // Detach the old listener before tearing down the previous lease.
            this.listener = null
            stopSystemCallPoll()
            abandonCallFocus()
            unregisterDeviceWatcher()
            val am = audio
            val interrupted = systemCallInterrupted(am)
            // While a system call owns the mode, IN_COMMUNICATION is not forced;
            // syncSystemInterruption reclaims it when that call ends.
            if (!interrupted) am?.let { ensureCommMode(it) }
            am?.let { unmuteMicForCall(it) }
            commActive = true
            // Seeded with the state at start, so the poll reports only later transitions.
            systemInterrupted = interrupted
            this.listener = listener
            // This runs synchronously under the lock; the listener may call stopCommMode or
            // startCommMode here. Each later step therefore re-checks that this lease is still
            // current.
            if (interrupted) listener.onFocusLost()
            if (isCurrentLease(generation)) {
                requestCallFocus(generation)
                if (isCurrentLease(generation)) {
                    registerDeviceWatcher(generation)
                    if (isCurrentLease(generation)) {
                        startSystemCallPoll(generation)
                    }
                }
            }
        }
    }

    override fun stopCommMode() {
        synchronized(leaseLock) {
            leaseGeneration += 1
            commActive = false
            systemInterrupted = false
            listener = null
            stopSystemCallPoll()
            abandonCallFocus()
            unregisterDeviceWatcher()
            // The route is released before the mode returns to NORMAL.
            clearCommunicationRoute()
            runCatching { audio?.setMode(AudioManager.MODE_NORMAL) }
            restoreMicMute()
        }
    }

    /** Mic must be + stay unmuted for the call — snapshot the real prior state once. */
    private fun unmuteMicForCall(am: AudioManager) {
        runCatching {
            // The prior mute state is snapshotted only when no lease is active. On a restart
            // during a call, the first snapshot is kept rather than the already-unmuted state.
            // commActive is set true only after this call.
            if (!commActive) micMutedBefore = am.isMicrophoneMute
            if (am.isMicrophoneMute) am.isMicrophoneMute = false
        }
    }

    private fun restoreMicMute() {
        // Re-mutes only if the mic was muted before the call. The flag is reset so a second stop
        // does not mute again.
        if (!micMutedBefore) return
        micMutedBefore = false
        runCatching { audio?.isMicrophoneMute = true }
    }

    /** Switch to IN_COMMUNICATION unless a call or ringtone mode is already set. */
    private fun ensureCommMode(am: AudioManager) {
        runCatching {
            val m = am.mode
            if (m != AudioManager.MODE_IN_COMMUNICATION && m != AudioManager.MODE_IN_CALL && m != AudioManager.MODE_RINGTONE) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        }
    }

    /** Exclusive transient focus for voice communication, via AudioFocusRequest on API 26+. */
    private fun requestCallFocus(generation: Long) {
        // Skips when focus is already held; a loss resets haveFocus, so the next sync retries.
        if (!isCurrentLease(generation) || haveFocus) return
        val am = audio ?: return
        // Abandoning first keeps at most one focus request and listener outstanding.
        abandonCallFocus()
        if (!isCurrentLease(generation)) return
        val listener = newFocusListener(generation)
        focusListener = listener
        runCatching {
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(listener, main)
                    .setWillPauseWhenDucked(false)
                    .build()
                focusRequest = req
                am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
            // This return leaves requestCallFocus, because runCatching is inline. If a newer lease
            // replaced the listener, haveFocus belongs to that lease and is left alone. A denied
            // request leaves haveFocus false.
            if (!isCurrentLease(generation) || focusListener !== listener) return  // stopped mid-request
            haveFocus = ok
        }
    }

    private fun abandonCallFocus() {
        val req = focusRequest
        val listener = focusListener
        focusRequest = null
        focusListener = null
        // Reset even if abandoning throws, so a later requestCallFocus is not skipped.
        haveFocus = false
        val am = audio
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (req as? AudioFocusRequest)?.let { am?.abandonAudioFocusRequest(it) }
            } else {
                // Below API 26, focus is abandoned by listener rather than by request.
                am?.let { listener?.let(it::abandonAudioFocus) }
            }
        }
    }

    /** Release the communication route used during the call. */
    private fun clearCommunicationRoute() {
        runCatching {
            val am = audio ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            else { am.isSpeakerphoneOn = false; stopScoLegacy(am) }
        }
    }

    private fun stopScoLegacy(am: AudioManager) { runCatching {
        if (am.isBluetoothScoOn) { am.isBluetoothScoOn = false; am.stopBluetoothSco() } } }

    /** Fire [CallAudioControl.Listener.onDevicesChanged] when the route set changes mid-call. */
    private fun registerDeviceWatcher(generation: Long) {
        // A second registration for the same lease is ignored, so only one watcher exists.
        if (!isCurrentLease(generation) || deviceWatcher != null) return
        val am = audio ?: return
        runCatching {
            val watcher = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) =
                    dispatchDevicesChangedIfCurrent(generation, this)
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                    synchronized(leaseLock) {
                        if (!isCurrentLease(generation) || deviceWatcher !== this) return
                        // A Bluetooth or wired output went away: let onHeadsetGone release the route if needed.
                        if (removedDevices?.any { d -> AudioDeviceList.isBluetoothType(d.type) || AudioDeviceList.isWiredType(d.type) } == true) {
                            onHeadsetGone(removedDevices)
                        }
                        listener?.onDevicesChanged()
                    }
                }
            }
            // Stored before registering because callbacks arrive on main and compare themselves to
            // deviceWatcher.
            deviceWatcher = watcher
            am.registerAudioDeviceCallback(watcher, main)
        }.onFailure {
            // On failure, the field is cleared only if the lease is still current, so a newer
            // lease's watcher is not dropped.
            if (isCurrentLease(generation)) deviceWatcher = null
        }
    }

    private fun dispatchDevicesChangedIfCurrent(
        generation: Long,
        watcher: AudioDeviceCallback,
    ) {
        synchronized(leaseLock) {
            if (isCurrentLease(generation) && deviceWatcher === watcher) {
                listener?.onDevicesChanged()
            }
        }
    }

    private fun unregisterDeviceWatcher() {
        val watcher = deviceWatcher ?: return
        deviceWatcher = null
        runCatching { audio?.unregisterAudioDeviceCallback(watcher) }
    }

    /**
     * A headset/output is gone. On API 31+ in IN_COMMUNICATION mode, the communication
     * device is cleared unless it is the built-in speaker: when none is set, when it was
     * among the removed devices, or when a Bluetooth device was removed.
     */
    private fun onHeadsetGone(removed: Array<out AudioDeviceInfo>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val am = audio ?: return
        runCatching {
            // This return leaves onHeadsetGone; outside IN_COMMUNICATION the communication device
            // is left untouched.
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) return
            val commDev = am.communicationDevice
            // A user-selected speaker survives a headset removal.
            if (commDev?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return   // speaker stays selected
            if (commDev == null ||
                removed.any { it.id == commDev.id } ||
                removed.any { AudioDeviceList.isBluetoothType(it.type) }
            ) {
                am.clearCommunicationDevice()
            }
        }
    }

    // ---- device picking ----------------------------------------------------------------------

    override fun setSpeaker(on: Boolean) {
        val am = audio ?: return
        // Routing calls do not take leaseLock; each one forces IN_COMMUNICATION first unless call
        // or ringtone mode is set.
        ensureCommMode(am)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devs = am.availableCommunicationDevices
                if (on) {
                    devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.let { am.setCommunicationDevice(it) }
                } else {
                    // Cleared first; if neither a wired device nor an earpiece is available, the
                    // communication device stays released.
                    am.clearCommunicationDevice()
                    // Prefer a wired headset, then the earpiece.
                    val target = devs.firstOrNull { AudioDeviceList.isWiredType(it.type) }
                        ?: devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    target?.let { am.setCommunicationDevice(it) }
                }
            } else {
                stopScoLegacy(am)
                am.isSpeakerphoneOn = on
            }
        }
    }

    override fun routeReceiver() {
        val am = audio ?: return
        ensureCommMode(am)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
                am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    ?.let { am.setCommunicationDevice(it) }   // else the comm-device stays released
            } else { stopScoLegacy(am); am.isSpeakerphoneOn = false }
        }
    }

    override fun preferBluetooth() {
        val am = audio ?: return
        ensureCommMode(am)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Bluetooth first, then wired, then the built-in speaker.
                val devs = am.availableCommunicationDevices
                val target = devs.firstOrNull { AudioDeviceList.isBluetoothType(it.type) }
                    ?: devs.firstOrNull { AudioDeviceList.isWiredType(it.type) }
                    ?: devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                target?.let { am.setCommunicationDevice(it) }
            } else {
                // Bluetooth via SCO, else wired, else loudspeaker.
                val outs = outputs(am)
                if (outs.any { AudioDeviceList.isBluetoothType(it.type) }) {
                    // SCO is started with the speaker off; wired and speaker branches stop SCO
                    // first.
                    am.setSpeakerphoneOn(false); am.startBluetoothSco(); am.isBluetoothScoOn = true; return
                }
                if (outs.any { AudioDeviceList.isWiredType(it.type) }) { stopScoLegacy(am); am.isSpeakerphoneOn = false; return }
                stopScoLegacy(am); am.isSpeakerphoneOn = true
            }
        }
    }

    /** Whether a Bluetooth output is currently available. */
    override fun hasBluetoothOutput(): Boolean {
        val am = audio ?: return false
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.availableCommunicationDevices.any { AudioDeviceList.isBluetoothType(it.type) }
            } else {
                outputs(am).any { AudioDeviceList.isBluetoothType(it.type) }
            }
        }.getOrDefault(false)
    }

    /** Current output devices, or empty on failure. */
    private fun outputs(am: AudioManager): List<AudioDeviceInfo> =
        runCatching { am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList() }.getOrDefault(emptyList())

    /**
     * Any failure, including one inside AudioDeviceList.finish, yields an empty list rather than
     * throwing.
     */
    override fun devices(): List<CallAudioDevice> = runCatching {
        val am = audio ?: return@runCatching emptyList()
        val out = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) modernDevices(am) else legacyDevices(am)
        AudioDeviceList.finish(out)
    }.getOrDefault(emptyList())

    /** API 31+: routes come from `availableCommunicationDevices`, the active one from `getCommunicationDevice`. */
    private fun modernDevices(am: AudioManager): List<OutDev> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptyList()
        // A null or unreadable active device means no entry is marked active.
        val active = runCatching { am.communicationDevice?.id }.getOrNull()
        val out = ArrayList<OutDev>()
        val seen = HashSet<String>()
        for (d in am.availableCommunicationDevices) {
            val type = AudioDeviceList.contractType(d.type) ?: continue
            // receiver and speaker are listed once; other types once per device id.
            val key = when (type) { "receiver", "speaker" -> type; else -> "$type:${d.id}" }
            // Duplicate keys are dropped, keeping the first device in list order.
            if (!seen.add(key)) continue
            val name = deviceName(d, type)
            out.add(OutDev(key, name, type, active != null && d.id == active))
        }
        return out
    }

    /** Before API 31: no per-device setter — synthesize the route set and infer the active one from speaker/SCO/wired state. */
    private fun legacyDevices(am: AudioManager): List<OutDev> {
        val outs = outputs(am)
        val hasWired = outs.any { AudioDeviceList.isWiredType(it.type) }
        val bt = outs.firstOrNull { AudioDeviceList.isBluetoothType(it.type) }
        val speakerOn = runCatching { am.isSpeakerphoneOn }.getOrDefault(false)
        val scoOn = runCatching { am.isBluetoothScoOn }.getOrDefault(false)
        val active = AudioDeviceList.legacySelectedType(scoOn, bt != null, speakerOn, hasWired)
        val out = ArrayList<OutDev>()
        out.add(OutDev("receiver", "Телефон", "receiver", active == "receiver"))
        out.add(OutDev("speaker", "Динамик", "speaker", active == "speaker"))
        if (hasWired) out.add(OutDev("wired", "Проводные наушники", "wired", active == "wired"))
        if (bt != null) out.add(OutDev("bluetooth", bluetoothName(bt), "bluetooth", active == "bluetooth"))
        return out
    }

    /** Русские подписи для известных типов; остальные — через bluetoothName. */
    private fun deviceName(d: AudioDeviceInfo, type: String): String = when (type) {
        "receiver" -> "Телефон"
        "speaker" -> "Динамик"
        "wired" -> "Проводные наушники"
        else -> bluetoothName(d)
    }

    private fun bluetoothName(d: AudioDeviceInfo): String {
        val product = runCatching { d.productName?.toString() }.getOrNull()
        // Product name, with the phone's own build identifiers passed along for comparison/fallback.
        return AudioDeviceList.bluetoothName(product, d.type == AudioDeviceInfo.TYPE_HEARING_AID, listOf(Build.MODEL ?: "", Build.DEVICE ?: "", Build.PRODUCT ?: ""))
    }

    override fun select(id: String): Boolean {
        // An empty id never matches any route.
        if (id.isEmpty()) return false
        val am = audio ?: return false
        ensureCommMode(am)
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) selectModern(am, id) else selectLegacy(am, id)
        }.getOrElse { false }
    }

    /** API 31+: ищем AudioDeviceInfo с таким id среди availableCommunicationDevices и ставим его через setCommunicationDevice. */
    private fun selectModern(am: AudioManager, id: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (id == "speaker") {
            // Same path as the speaker toggle.
            setSpeaker(true)
            return true
        }
        if (id == "receiver") {
            // Same path as routeReceiver.
            routeReceiver()
            return true
        }
        // Relies on the "type:id" key format built in modernDevices. For "wired:12", the text
        // after the last ':' gives 12. An id without a numeric suffix returns false.
        val deviceId = id.substringAfterLast(':').toIntOrNull() ?: return false
        val target = am.availableCommunicationDevices.firstOrNull { it.id == deviceId } ?: return false
        return am.setCommunicationDevice(target)
    }

    /** До API 31: переключение через громкую связь и SCO. */
    private fun selectLegacy(am: AudioManager, id: String): Boolean = when (id) {
        "speaker" -> {
            stopScoLegacy(am)
            am.isSpeakerphoneOn = true
            true
        }
        "receiver", "wired" -> { stopScoLegacy(am); am.isSpeakerphoneOn = false; true }
        "bluetooth" -> { am.isSpeakerphoneOn = false; am.startBluetoothSco(); am.isBluetoothScoOn = true; true }
        else -> false
    }
}
