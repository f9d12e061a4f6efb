/*
 * Supplies the Android services the effects pipeline uses: a single background-priority worker
 * thread that the models object shares, a frame codec, an asset background source, a nanosecond
 * clock and a power and thermal snapshot.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class AndroidEffectsRuntime129(context: Context) : EffectsRuntime129 {

    override val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(
            {
                // The priority is set inside the new thread's own body, so it lowers the worker
                // thread itself and not the caller.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            },
            "HEON-camera-effects129",
        )
    }
    override val models: EffectsModels129 = MlKitEffectsModels129(worker)
    override val codec: EffectsFrameCodec129 = I420EffectsFrameCodec129()
    override val backgrounds: EffectsBackgrounds129 = AssetEffectsBackgrounds129(context)
    private val power = context.getSystemService(PowerManager::class.java)

    override fun nowNs(): Long = System.nanoTime()

    /**
     * Returns (power save, thermal status); below API 29 or without a PowerManager the status is
     * THERMAL_STATUS_NONE.
     */
    override fun power(): Pair<Boolean, Int> {
        val powerSave = power?.isPowerSaveMode == true
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            power?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE
        } else {
            PowerManager.THERMAL_STATUS_NONE
        }
        return powerSave to thermal
    }
}
