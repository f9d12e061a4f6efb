/*
 * Persists device-local app settings in a Preferences DataStore and exposes most of them as
 * StateFlows that show a fallback until the first disk read. One shared prefs flow feeds those
 * fields through field(). Media auto-download reads the store directly and falls back to an
 * all-disabled policy, and the one-shot getters read store.data once. Each setter runs one edit
 * transaction, and the writers that touch several keys change them all in that single edit.
 * Several readers validate or default what they find, so their setters store raw input.
 */
package ru.garsario.garsario.core.storage

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.math.abs
import ru.garsario.garsario.core.theme.AutumnSettings
import ru.garsario.garsario.core.theme.ChatWallpaperMode

/** Preferences DataStore backing the local settings. */
internal val Context.xionSettings by preferencesDataStore(name = "xion_settings")

/**
 * Персистентные локальные настройки на DataStore Preferences.
 *
 * Поля читаются через [StateFlow] + [SharingStarted.Eagerly]; до первого чтения с диска они отдают значения
 * по умолчанию.
 */
@Singleton
class LocalSettings private constructor(
    private val scope: CoroutineScope,
    private val storeProvider: () -> DataStore<Preferences>,
) {
    // Production path: the store is the xionSettings delegate on the application Context, looked
    // up through the provider lambda.
    @Inject constructor(
        @ApplicationContext context: Context,
        scope: CoroutineScope,
    ) : this(scope, { context.xionSettings })

    // Test path: wraps a supplied DataStore so tests can drive reads and writes without the app's
    // own file.
    @VisibleForTesting internal constructor(
        store: DataStore<Preferences>,
        scope: CoroutineScope,
    ) : this(scope, { store })

    // Calls storeProvider on every access; both shown constructors pass lambdas that resolve to
    // one store per instance.
    private val store get() = storeProvider()

    // null means nothing has been read from disk yet. A read error emits empty preferences
    // instead, so fields show their in-reader defaults and awaitLoaded still returns. Collection
    // starts eagerly in scope, so loading begins as soon as the object is built.
    private val prefs: StateFlow<Preferences?> = store.data.catch { emit(emptyPreferences()) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    // Builds one derived StateFlow per setting, returning fallback while prefs is null and read(p)
    // afterwards. Each call starts its own eager collector in scope, so readers must be cheap and
    // must not throw for any stored value.
    private fun <T> field(read: (Preferences) -> T, fallback: T): StateFlow<T> =
        prefs.map { p -> if (p == null) fallback else read(p) }.stateIn(scope, SharingStarted.Eagerly, fallback)

    /** Стиль возврата к звонку; по умолчанию баннер. */
    val callReturnStyle: StateFlow<CallReturnStyle> = field({ CallReturnStyle.fromKey(it[KEY_CALL_RETURN_STYLE]) }, CallReturnStyle.Banner)

    // Stores style.key. CallReturnStyle.fromKey turns it back on read, and Banner is shown before
    // the first load.
    suspend fun setCallReturnStyle(style: CallReturnStyle) {
        store.edit { it[KEY_CALL_RETURN_STYLE] = style.key }
    }

    // Shown before the first read and after a read error. Mobile and wifi are explicitly off and
    // roaming is off by its default, so nothing auto-downloads until real settings arrive. Caps
    // are mobile 10 MiB, wifi 5 MiB (the NetworkPolicy090 default) and roaming 5 MiB.
    private val mediaNotLoaded090 = MediaAutoDownloadSettings090(
        mobile = NetworkPolicy090(
            enabled = false,
            maxBytes = 10L * 1024 * 1024,
        ),
        wifi = NetworkPolicy090(
            enabled = false,
        ),
    )

    /** Локальная политика авто-скачивания медиа; до загрузки и при ошибке чтения авто-скачивание выключено. */
    val mediaAutoDownload: StateFlow<MediaAutoDownloadSettings090> =
        store.data.map { readMediaAutoDownload090(it) }
            .catch { emit(mediaNotLoaded090) }
            .stateIn(scope, SharingStarted.Eagerly, mediaNotLoaded090)

    // Reads disk once instead of the cached StateFlow, so it reflects edits finished before the
    // call. Unlike mediaAutoDownload, a read failure propagates to the caller.
    suspend fun mediaAutoDownloadSnapshot(): MediaAutoDownloadSettings090 =
        readMediaAutoDownload090(store.data.first())

    // Changes only the master switch; the kind flags and the cap for that network keep their
    // stored or default values.
    suspend fun setMediaAutoDownloadEnabled(network: MediaNetwork090, enabled: Boolean) =
        updateMediaPolicy090(network) { it.copy(enabled = enabled) }

    suspend fun setMediaAutoDownloadKind(network: MediaNetwork090, kind: MediaKind090, allowed: Boolean) =
        updateMediaPolicy090(network) { it.withKind(kind, allowed) }

    // Only the five sizes in MEDIA_BYTE_LIMITS090 pass. For example, 20 * MIB090 (20971520) is
    // accepted, while 7 MiB throws IllegalArgumentException before anything is written.
    suspend fun setMediaAutoDownloadLimit(network: MediaNetwork090, maxBytes: Long) {
        require(maxBytes in MEDIA_BYTE_LIMITS090) { "Unsupported media byte limit" }
        updateMediaPolicy090(network) { it.copy(maxBytes = maxBytes) }
    }

    private suspend fun updateMediaPolicy090(
        network: MediaNetwork090,
        transform: (NetworkPolicy090) -> NetworkPolicy090,
    ) {
        // The read and the write happen inside one edit, so concurrent updates to the same network
        // cannot drop each other's changes. Because the current policy comes through
        // readMediaAutoDownload090, an invalid stored cap is already turned into enabled = false
        // plus the default cap before transform runs. All six keys are then written, unchanged
        // ones included.
        store.edit { p ->
            val updated = transform(readMediaAutoDownload090(p).policy(network))
            p[mediaBoolKey090(network, "enabled")] = updated.enabled
            p[mediaBoolKey090(network, "photo")] = updated.photo
            p[mediaBoolKey090(network, "voice")] = updated.voice
            p[mediaBoolKey090(network, "video")] = updated.video
            p[mediaBoolKey090(network, "files")] = updated.files
            p[mediaLimitKey090(network)] = updated.maxBytes
        }
    }

    // Starts from the MediaAutoDownloadSettings090 defaults and folds over every network,
    // replacing a field only where its key is stored; missing keys keep the defaults.
    internal fun readMediaAutoDownload090(p: Preferences): MediaAutoDownloadSettings090 =
        MediaNetwork090.entries.fold(MediaAutoDownloadSettings090()) { settings, network ->
            val old = settings.policy(network)
            // Example for mobile: a stored cap of 20 MiB with no enabled key gives enabled true
            // (the default) and maxBytes 20 MiB. A stored cap of 7 MiB with enabled true gives
            // enabled false and maxBytes back at the 5 MiB default.
            val limit = p[mediaLimitKey090(network)]
            settings.withPolicy(
                network,
                old.copy(
                    // Недопустимый сохранённый лимит выключает авто-скачивание для этой сети.
                    enabled = (p[mediaBoolKey090(network, "enabled")] ?: old.enabled) &&
                        (limit == null || limit in MEDIA_BYTE_LIMITS090),
                    photo = p[mediaBoolKey090(network, "photo")] ?: old.photo,
                    voice = p[mediaBoolKey090(network, "voice")] ?: old.voice,
                    video = p[mediaBoolKey090(network, "video")] ?: old.video,
                    files = p[mediaBoolKey090(network, "files")] ?: old.files,
                    maxBytes = limit?.takeIf { it in MEDIA_BYTE_LIMITS090 } ?: old.maxBytes,
                ),
            )
        }

    // Names follow media_auto090_<network key>_<kind>, e.g. media_auto090_wifi_photo. These are
    // the names stored on disk, so changing them orphans saved values.
    internal fun mediaBoolKey090(network: MediaNetwork090, kind: String) =
        booleanPreferencesKey("media_auto090_${network.key}_$kind")

    // For example media_auto090_mobile_max_bytes, holding the cap in bytes.
    internal fun mediaLimitKey090(network: MediaNetwork090) =
        longPreferencesKey("media_auto090_${network.key}_max_bytes")

    /** Множитель шрифта; допустимы только значения из [TEXT_SCALES]. */
    val textScale: StateFlow<Double> = field({ it[KEY_TEXT_SCALE]?.takeIf { v -> v in TEXT_SCALES } ?: TEXT_SCALE_DEFAULT }, TEXT_SCALE_DEFAULT)

    // Snaps any input to the closest allowed step before storing, so a value written here always
    // passes the reader's TEXT_SCALES check.
    suspend fun setTextScale(scale: Double) {
        // For example, 1.2 is 0.05 from 1.15 and 0.1 from 1.3, so 1.15 is stored, and 3.0 becomes
        // 1.5. minBy keeps the first of equally close entries.
        val nearest = TEXT_SCALES.minBy { abs(it - scale) }
        store.edit { it[KEY_TEXT_SCALE] = nearest }
    }

    /** Режим слабой сети; по умолчанию включён. */
    val weakNetMode: StateFlow<Boolean> = field({ it[KEY_WEAK_NET] ?: true }, true)

    suspend fun setWeakNetMode(on: Boolean) {
        store.edit { it[KEY_WEAK_NET] = on }
    }

    /** Предпочтение аудио-маршрута для звонка. */
    val audioRoutePref: StateFlow<AudioRoutePref> = field({ AudioRoutePref.fromKey(it[KEY_AUDIO_ROUTE]) ?: AudioRoutePref.Auto }, AudioRoutePref.Auto)

    // Stores pref.key; a stored key for which AudioRoutePref.fromKey returns null reads back as
    // Auto.
    suspend fun setAudioRoutePref(pref: AudioRoutePref) {
        store.edit { it[KEY_AUDIO_ROUTE] = pref.key }
    }

    /** Окно появления бейджа события, дни 1..60; дефолт 14. */
    val eventBadgeDays: StateFlow<Int> = field({ it[KEY_EVENT_BADGE_DAYS]?.takeIf { v -> v in 1..60 } ?: EVENT_BADGE_DAYS_DEFAULT }, EVENT_BADGE_DAYS_DEFAULT)

    // Stored exactly as given; the reader shows 14 for anything outside 1..60, e.g. 0 or 90.
    suspend fun setEventBadgeDays(days: Int) {
        store.edit { it[KEY_EVENT_BADGE_DAYS] = days }
    }

    /** Глобальное отключение уведомлений о статусах. */
    val statusesMuted: StateFlow<Boolean> = field({ it[KEY_STATUSES_MUTED] ?: false }, false)
    /** Набор просмотренных статусов вместе с владельцем, к которому он привязан. */
    val statusesSeenState: StateFlow<Pair<String?, Set<String>>> =
        field({ Pair(it[KEY_STATUS_SEEN_OWNER], it[KEY_STATUS_SEEN] ?: emptySet()) }, null to emptySet())

    suspend fun setStatusesMuted(muted: Boolean) {
        store.edit { it[KEY_STATUSES_MUTED] = muted }
    }

    /**
     * Атомарно добавляет [id] в просмотренные статусы владельца [owner]. Смена владельца обнуляет прошлый набор.
     * Если [stillOwner] вернул false, ничего не записывается.
     */
    suspend fun markStatusSeen(owner: String, id: String, stillOwner: () -> Boolean) {
        // stillOwner runs inside the edit, after the transaction has begun, so a caller can cancel
        // the write if the account changed while the edit was waiting. Returning early leaves
        // every key unchanged.
        store.edit { p ->
            if (!stillOwner()) return@edit
            // A different or absent stored owner starts a fresh set. For example, owner a with {1,
            // 2} followed by a call for owner b with id 3 stores owner b and {3}. Adding an id
            // that is already present changes nothing.
            val seen = if (p[KEY_STATUS_SEEN_OWNER] == owner) p[KEY_STATUS_SEEN] ?: emptySet() else emptySet()
            p[KEY_STATUS_SEEN_OWNER] = owner
            p[KEY_STATUS_SEEN] = seen + id
        }
    }

    /** Последняя применённая палитра как raw JSON. */
    val lastPaletteJson: StateFlow<String?> = field({ it[KEY_LAST_PALETTE] }, null)
    suspend fun setLastPaletteJson(json: String) {
        store.edit { it[KEY_LAST_PALETTE] = json }
    }

    /** Пара тем как raw JSON. */
    val themePairJson: StateFlow<String?> = field({ it[KEY_THEME_PAIR] }, null)
    suspend fun setThemePairJson(json: String) {
        store.edit { it[KEY_THEME_PAIR] = json }
    }

    /** Настройки внешнего вида как raw JSON и флаг pending. */
    val appearanceJson: StateFlow<String?> = field({ it[KEY_APPEARANCE] }, null)
    val appearancePending: StateFlow<Boolean> = field({ it[KEY_APPEARANCE_PENDING] ?: false }, false)
    // Writes the JSON and the pending flag in one transaction, so appearanceJson and
    // appearancePending update from the same snapshot.
    suspend fun setAppearance(json: String, pending: Boolean) {
        store.edit {
            it[KEY_APPEARANCE] = json
            it[KEY_APPEARANCE_PENDING] = pending
        }
    }

    // Changes only the flag; the stored appearance JSON stays as it was.
    suspend fun setAppearancePending(pending: Boolean) {
        store.edit { it[KEY_APPEARANCE_PENDING] = pending }
    }

    /** Время последнего запроса разрешения на уведомления (мс); 0 — ещё не спрашивали. */
    suspend fun notifPromptAt(): Long = store.data.first()[KEY_NOTIF_PROMPT_AT] ?: 0L

    // Stored as given; notifPromptAt returns 0 while this key is absent.
    suspend fun setNotifPromptAt(ms: Long) {
        store.edit { it[KEY_NOTIF_PROMPT_AT] = ms }
    }

    /** Время последнего запроса про ограничения батареи (мс); 0 — ещё не спрашивали. */
    suspend fun batteryPromptAt(): Long = store.data.first()[KEY_BATTERY_PROMPT_AT] ?: 0L

    suspend fun setBatteryPromptAt(ms: Long) {
        store.edit { it[KEY_BATTERY_PROMPT_AT] = ms }
    }

    // ---------- Флаги миграции старого Flutter-стора ----------

    /** Разовый перенос старого Flutter-стора выполнен. */
    suspend fun isFlutterMigrated(): Boolean = store.data.first()[KEY_MIGRATED] ?: false

    // Only ever sets true; nothing in this class resets the flag.
    suspend fun setFlutterMigrated() {
        store.edit { it[KEY_MIGRATED] = true }
    }

    /** Штамп последнего прохода миграции; `null`, если его ещё не было. */
    suspend fun migrationStamp(): Long? = store.data.first()[KEY_MIGRATION_STAMP]

    /** Снимок legacy-данных последнего прохода миграции. */
    suspend fun legacySnapshot(): String? = store.data.first()[KEY_LEGACY_SNAPSHOT]

    /** Идентификаторы уже импортированных записей outbox. */
    suspend fun importedOutboxIds(): Set<String> = store.data.first()[KEY_IMPORTED_OUTBOX] ?: emptySet()

    /** Атомарно сохраняет результат прохода миграции. */
    suspend fun saveMigrationPass(stamp: Long?, snapshot: String, importedIds: Set<String>) {
        // A null stamp leaves any earlier stamp in place, and the snapshot is overwritten.
        // Imported ids are unioned with those from earlier passes, so the set only grows: {a} then
        // {b} leaves {a, b}.
        store.edit { p ->
            stamp?.let { p[KEY_MIGRATION_STAMP] = it }
            p[KEY_LEGACY_SNAPSHOT] = snapshot
            p[KEY_IMPORTED_OUTBOX] = (p[KEY_IMPORTED_OUTBOX] ?: emptySet()) + importedIds
        }
    }

    /**
     * Импорт старых настроек: значение записывается, только если ключа ещё нет. Один `edit{}` ⇒ атомарно;
     * `null` = нечего переносить → ключ не трогаем.
     */
    suspend fun importLegacy(
        textScale: Double?,
        weakNetMode: Boolean?,
        audioRoute: AudioRoutePref?,
        eventBadgeDays: Int?,
        statusesMuted: Boolean?,
        notifPromptAt: Long?,
    ) {
        // Keys that already exist win over legacy values. Values are stored without snapping or
        // range checks, so a textScale outside TEXT_SCALES or badge days outside 1..60 read back as
        // the defaults.
        store.edit { p ->
            if (textScale != null && KEY_TEXT_SCALE !in p) p[KEY_TEXT_SCALE] = textScale
            if (weakNetMode != null && KEY_WEAK_NET !in p) p[KEY_WEAK_NET] = weakNetMode
            // Routes are stored by key, the same form setAudioRoutePref writes.
            if (audioRoute != null && KEY_AUDIO_ROUTE !in p) p[KEY_AUDIO_ROUTE] = audioRoute.key
            if (eventBadgeDays != null && KEY_EVENT_BADGE_DAYS !in p) p[KEY_EVENT_BADGE_DAYS] = eventBadgeDays
            if (statusesMuted != null && KEY_STATUSES_MUTED !in p) p[KEY_STATUSES_MUTED] = statusesMuted
            if (notifPromptAt != null && KEY_NOTIF_PROMPT_AT !in p) p[KEY_NOTIF_PROMPT_AT] = notifPromptAt
        }
    }

    /**
     * Стирает состояние, относящееся к прежнему пользователю, при смене аккаунта: просмотренные статусы.
     * Настройки устройства не трогает.
     */
    suspend fun clearUserScoped() {
        // Removing both keys makes statusesSeenState read (null, empty); statusesMuted and the
        // device settings stay as they are.
        store.edit {
            it.remove(KEY_STATUS_SEEN_OWNER)
            it.remove(KEY_STATUS_SEEN)
        }
    }

    // ---------- Осенние листья ----------

    /** Настройки осенних листьев; отсутствующие значения — 70 / 70 / 0. */
    val autumnSettings: StateFlow<AutumnSettings> = field({
        // Missing keys become 70, 70 and 0 before normalized() runs; before the first read the
        // AutumnSettings() defaults are shown.
        AutumnSettings(
            density = it[KEY_AUTUMN_DENSITY] ?: 70,
            speed = it[KEY_AUTUMN_SPEED] ?: 70,
            lightening = it[KEY_AUTUMN_LIGHTENING] ?: 0,
        ).normalized()
    }, AutumnSettings())

    // Stores the raw percent; only the autumnSettings reader passes it through normalized().
    suspend fun setAutumnDensity(percent: Int) {
        store.edit { it[KEY_AUTUMN_DENSITY] = percent }
    }

    suspend fun setAutumnSpeed(percent: Int) {
        store.edit { it[KEY_AUTUMN_SPEED] = percent }
    }

    suspend fun setAutumnLightening(percent: Int) {
        store.edit { it[KEY_AUTUMN_LIGHTENING] = percent }
    }

    // ---------- Обои чата ----------

    val chatWallpaper: StateFlow<ChatWallpaperMode> =
        field({ ChatWallpaperMode.fromKey(it[KEY_CHAT_WALLPAPER]) }, ChatWallpaperMode.Theme)

    val wallpaperMotion: StateFlow<Boolean> = field({ it[KEY_WALLPAPER_MOTION] ?: true }, true)

    // Clamped on read, so a stored 150 reads as 100 and -5 reads as 0; an absent key reads as 60.
    val wallpaperStrength: StateFlow<Int> =
        field({ (it[KEY_WALLPAPER_STRENGTH] ?: 60).coerceIn(0, 100) }, 60)

    suspend fun setChatWallpaper(mode: ChatWallpaperMode) {
        store.edit { it[KEY_CHAT_WALLPAPER] = mode.key }
    }

    suspend fun setWallpaperMotion(enabled: Boolean) {
        store.edit { it[KEY_WALLPAPER_MOTION] = enabled }
    }

    // Stored unclamped; wallpaperStrength applies the 0..100 range.
    suspend fun setWallpaperStrength(percent: Int) {
        store.edit { it[KEY_WALLPAPER_STRENGTH] = percent }
    }

    /** Дождаться, пока данные реально прочитаны с диска. */
    suspend fun awaitLoaded() {
        // Suspends until prefs leaves its initial null, which happens after the first successful
        // read or after a read error has been turned into empty preferences.
        prefs.first { it != null }
    }

    // Key names are the on-disk identifiers; renaming one makes previously saved values
    // unreachable.
    companion object {
        /**
         * Used whenever the stored badge window is missing or outside 1..60.
         */
        const val EVENT_BADGE_DAYS_DEFAULT: Int = 14
        /**
         * Must remain an entry of TEXT_SCALES, because it is used whenever the stored scale is not
         * one of them.
         */
        const val TEXT_SCALE_DEFAULT: Double = 1.0

        /** Шаги множителя шрифта (90–150 %). */
        val TEXT_SCALES: List<Double> = listOf(0.9, 1.0, 1.15, 1.3, 1.5)

        private val KEY_CALL_RETURN_STYLE = stringPreferencesKey("call_return_style")
        private val KEY_TEXT_SCALE = doublePreferencesKey("text_scale")
        private val KEY_WEAK_NET = booleanPreferencesKey("weak_net_mode")
        private val KEY_AUDIO_ROUTE = stringPreferencesKey("call_audio_route_pref")
        private val KEY_EVENT_BADGE_DAYS = intPreferencesKey("event_badge_days")
        private val KEY_STATUSES_MUTED = booleanPreferencesKey("statuses_muted")
        private val KEY_STATUS_SEEN_OWNER = stringPreferencesKey("statuses_seen_owner075")
        private val KEY_STATUS_SEEN = stringSetPreferencesKey("statuses_seen075")
        private val KEY_NOTIF_PROMPT_AT = longPreferencesKey("notif_prompt_at")
        private val KEY_BATTERY_PROMPT_AT = longPreferencesKey("battery_prompt_at")
        private val KEY_LAST_PALETTE = stringPreferencesKey("last_palette_json")
        private val KEY_THEME_PAIR = stringPreferencesKey("theme_pair_json")
        private val KEY_APPEARANCE = stringPreferencesKey("appearance_json")
        private val KEY_APPEARANCE_PENDING = booleanPreferencesKey("appearance_pending")
        private val KEY_CHAT_WALLPAPER = stringPreferencesKey("chat_wallpaper")
        private val KEY_WALLPAPER_MOTION = booleanPreferencesKey("chat_wallpaper_motion")
        private val KEY_WALLPAPER_STRENGTH = intPreferencesKey("chat_wallpaper_strength")
        private val KEY_AUTUMN_DENSITY = intPreferencesKey("chat_autumn_density")
        private val KEY_AUTUMN_SPEED = intPreferencesKey("chat_autumn_speed")
        private val KEY_AUTUMN_LIGHTENING = intPreferencesKey("chat_autumn_lightening")

        /** Ключи разового переноса старого Flutter-стора. */
        private val KEY_MIGRATED = booleanPreferencesKey("native_migrated_v1")
        /**
         * Written only by saveMigrationPass, and read by migrationStamp, legacySnapshot and
         * importedOutboxIds.
         */
        private val KEY_MIGRATION_STAMP = longPreferencesKey("native_migration_stamp")
        private val KEY_LEGACY_SNAPSHOT = stringPreferencesKey("native_legacy_snapshot")
        private val KEY_IMPORTED_OUTBOX = stringSetPreferencesKey("native_imported_outbox")
    }
}
