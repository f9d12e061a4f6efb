package ru.garsario.garsario.feature.devices.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Drives the linked-devices screen: the account sessions via [UsersRepository], plus the CONFIRM
 * handoff via [DeviceLinkApi].
 */
@Singleton
class LinkedDevicesRepository @Inject constructor(
    private val api: DeviceLinkApi,
    private val users: UsersRepository,
) {

    /** Every active session; rows [SessionInfo.fromJson] can't read are dropped. */
    suspend fun sessions(): List<SessionInfo> =
        users.sessions().mapNotNull { SessionInfo.fromJson(it) }

    /** The saved sessions, or null when none are reported. */
    suspend fun savedSessions(): List<SessionInfo>? =
        users.savedSessions()?.mapNotNull { SessionInfo.fromJson(it) }

    /** Kick the device by its server-assigned session id. */
    suspend fun revoke(id: String) {
        users.revokeSession(id)
    }

    /**
     * CONFIRM a scanned HEON pairing code to complete the desktop handoff. A success carries the
     * server-reported name (or null); a failure carries a user message and a flag that is false
     * only for a 404 response.
     */
    suspend fun confirm(qr: String): ConfirmResult {
        return try {
            // The request body is {"qr": qr}, the scanned code as passed in.
            val resp = api.confirm(buildJsonObject { put("qr", qr) })
            if (DeviceLinkRules.confirmOk(resp)) {
                ConfirmResult.Linked(DeviceLinkRules.confirmedName(resp))
            } else {
                // A reply without success reuses the 500 wording: the generic retry text, with
                // rescan allowed.
                ConfirmResult.Failed(
                    DeviceLinkRules.confirmErrorText(500, null),
                    retryable = true,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of becoming a Failed
            // result.
            throw e
        } catch (e: Exception) {
            val status = ApiErrors.status(e)
            // An empty message becomes null so confirmErrorText falls back to its fixed texts.
            val message = ApiErrors.message(e, "").takeIf { it.isNotEmpty() }
            // Only a 404 blocks rescanning; its fallback text sends the user to refresh the code
            // on the computer.
            ConfirmResult.Failed(
                DeviceLinkRules.confirmErrorText(status, message),
                retryable = status != 404,
            )
        }
    }
}
