package ru.garsario.garsario.core.calls.engine

// Gate runtime-разрешений для звонка: ensure ждёт ответ пользователя,
// true ⇔ всё нужное выдано.
interface CallPermissionsGate {
    /**
     * Suspends until the user answers; true only when everything the call needs is granted.
     */
    suspend fun ensure(video: Boolean): Boolean
    suspend fun ensureCamera(): CameraAccess
    fun openAppSettings()
}
