/*
 * Turns authentication state, socket events and app visibility into side effects. When the user
 * signs in, it connects the socket, syncs appearance, restores the theme and registers the device;
 * when they sign out, it disconnects and drops queued emits. Each incoming socket event can
 * trigger a theme reload or an in-place settings update. Presence is re-sent whenever foreground
 * state changes or the socket reconnects. Call start once; later calls return immediately.
 */
package ru.garsario.garsario.feature.realtime

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.DeviceRegistration
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector

@Singleton
class RealtimeCoordinator @Inject constructor(
    private val auth: AuthRepository,
    private val tokens: TokenStorage,
    private val socket: SocketService,
    private val themes: ThemeController,
    private val themeRepo: ThemeRepository,
    private val themeSelector: ThemeSelector,
    private val settings: AppSettingsRepository,
    private val devices: DeviceRegistration,
    private val visibility: AppVisibility,
    private val scope: CoroutineScope,
) {
    /**
     * Set by the first start call and never reset, so the collectors below are launched at most
     * once per instance.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        // distinctUntilChanged means repeated Authenticated emissions do not reconnect or
        // re-register; Unknown leaves everything as it is.
        scope.launch { auth.state.map { it.status }.distinctUntilChanged().collect { status ->
            when (status) {
                AuthStatus.Authenticated -> onSignedIn()
                AuthStatus.Unauthenticated -> onSignedOut()
                AuthStatus.Unknown -> Unit
            }
        } }

        // Every socket event goes through onEvent, in the order the flow delivers them.
        scope.launch { socket.events.collect { onEvent(it) } }

        reportPresence()
    }

    /**
     * Сообщает серверу `presence:state {active}`: при смене foreground/background
     * и повторно при каждом `socket:connected`, если сокет подключён.
     */
    private fun reportPresence() {
        visibility.start()
        // onStart seeds one Unit so combine can emit before any connect event arrives; without it,
        // the first foreground change would be held until the socket connects.
        val connects = socket.events.filter { it.name == "socket:connected" }.map { }.onStart { emit(Unit) }
        scope.launch {
            combine(visibility.foreground, connects) { fg, _ -> fg }.collect { foreground ->
                if (socket.isConnected) {
                    socket.emit(PRESENCE_STATE, buildJsonObject { put("active", foreground) })
                }
            }
        }
    }

    private fun onSignedIn() {
        // With no access token the socket stays unconnected, but appearance sync, theme restore
        // and device registration still run.
        tokens.accessToken()?.let { socket.connect(it) }
        themeSelector.syncAppearanceOnSignIn(auth.state.value.user)
        restoreTheme()
        // Регистрируем устройство в бэке для пушей.
        scope.launch { devices.registerCurrent() }
    }

    private fun onSignedOut() {
        socket.disconnect()
        socket.clearPendingEmits()
    }

    private fun onEvent(e: SocketEvent) {
        // A payload that is not a JSON object becomes null, so the theme:created, theme:updated
        // and settings:updated branches do nothing.
        val payload = e.data as? JsonObject
        when (e.name) {
            // Здесь — ничего.
            "unauthorized" -> Unit
            // Тема правилась — перечитываем, но только если событие про темы,
            // которые мы действительно применили.
            "theme:updated",
            "theme:created" ->
                if (payload != null && payload.touchesOurPair()) restoreTheme()
            // Дефолтная тема сменилась: если пользователь сейчас на
            // «глобальной» (не выбрал свою) — переприменяем свежую дефолтную.
            "theme:default" ->
                if (auth.state.value.user?.themeId == null) restoreTheme()
            // Перечитываем, только если удалённая тема — в нашей паре.
            "theme:deleted" ->
                if (themes.pair.value.contains((payload?.get("id") as? JsonPrimitive)?.content)) restoreTheme()
            // Глобальные настройки — точечно, без REST-рефетча.
            "settings:updated" -> if (payload != null) {
                // The containsKey check tells an absent key (keep the current image) apart from a
                // present non-string value, which applies null.
                if (payload.containsKey("heritageImageUrl")) {
                    settings.applyHeritage(
                        (payload["heritageImageUrl"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    )
                }
                // Each setting is applied only when its value parses; for example 15.9 becomes 15
                // and "abc" is skipped.
                payload.int("statusPhotoSeconds")?.let { settings.applyStatusPhotoSeconds(it) }
                payload.int("statusTtlHours")?.let { settings.applyStatusTtlHours(it) }
            }
        }
    }

    private fun restoreTheme() {
        // The user is read from auth state when this is called, not later inside the coroutine.
        scope.launch { themeRepo.restoreUserTheme(auth.state.value.user) }
    }

    /**
     * Событие темы задевает нашу пару: тема входит в пару по id либо совпадает
     * ключ пары. Нераспознанное тело — не задевает.
     */
    private fun JsonObject.touchesOurPair(): Boolean {
        // If the body fails to decode as AppThemeDto, the event counts as unrelated and no reload
        // happens.
        val incoming = runCatching {
            xionJson.decodeFromJsonElement(AppThemeDto.serializer(), this)
        }.getOrNull() ?: return false
        val pair = themes.pair.value
        // Matches either a theme id already in the current pair or a theme whose derived pair key
        // equals the pair's key.
        return pair.contains(incoming.id) || ThemePairs.keyOf(incoming) == pair.key
    }

    /**
     * A number or numeric string such as "12" goes straight through intOrNull; a fractional value
     * is truncated through Double; objects, arrays and non-numeric text give null.
     */
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)
        ?.let { it.intOrNull ?: it.content.toDoubleOrNull()?.toInt() }

    private companion object {
        /**
         * Socket event name used for the presence payload {"active": Boolean}.
         */
        const val PRESENCE_STATE = "presence:state"
    }
}
