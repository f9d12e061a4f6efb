/*
 * Adds the front camera in a game room once camera permission is granted and the engine allows the
 * change, then renegotiates every current peer connection.
 */
package ru.garsario.garsario.core.calls.engine

internal class SetGameCameraAction(
    private val engine: GroupCallEngine,
    private val roomId: String,
    private val media: RtcLocalMedia,
) {
    suspend operator fun invoke() {
        when (engine.permissions.ensureCamera()) {
            CameraAccess.Granted -> Unit
            // A blocked permission sends the user to app settings and stops, while a plain denial
            // stops silently.
            CameraAccess.Blocked -> { engine.permissions.openAppSettings(); return }
            CameraAccess.Denied -> return
        }
        if (!engine.canChangeGameCamera(roomId, media)) return
        // If the camera could not be added, peer connections are left untouched.
        if (!engine.addLocalCamera(frontOnly = true)) return
        // После добавления камеры пересогласовываем соединение с каждым пиром.
        for ((peerId, conn) in engine.peers.entries.toList()) engine.renegotiate(peerId, conn.pc)
    }
}
