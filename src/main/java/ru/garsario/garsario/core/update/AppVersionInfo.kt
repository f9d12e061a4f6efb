package ru.garsario.garsario.core.update

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.config.AppConfig

/** Описание доступной версии. `url` — общий APK, `abiUrls` — APK под конкретные ABI. */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String = "",
    val url: String? = null,
    val notes: String = "",
    val mandatory: Boolean = false,
    /** ABI → ссылка на APK для этого ABI. */
    val abiUrls: Map<String, String> = emptyMap(),
) {
    /** Ссылка для первого поддерживаемого ABI из списка, иначе общий [url]. */
    fun downloadUrl(supportedAbis: List<String>): String? =
        supportedAbis.firstNotNullOfOrNull(abiUrls::get) ?: url

    /**
     * Without a general url no version counts as newer, even when abiUrls has links.
     */
    fun isNewerThan(currentCode: Int): Boolean = url != null && versionCode > currentCode

    /** Заголовок предложения обновиться. */
    val offerTitle: String get() =
        if (versionName.isNotEmpty()) "Доступно обновление $versionName" else "Доступно обновление"

    /** Текст предложения: заметки к версии (если есть) и инструкция. */
    val offerText: String get() {
        // The blank-line separator is added only when notes exist.
        val header = if (notes.isNotEmpty()) "$notes\n\n" else ""
        return "${header}${HOW_IT_WORKS}"
    }

    /**
     * In fromJson, versionCode 12.0 gives 12, while 12.5 or a negative number gives 0.
     */
    companion object {
        /** Инструкция по обновлению для пользователя. */
        const val HOW_IT_WORKS =
            "Нажмите «Обновить»: HEON сам скачает новую версию и откроет установку — останется подтвердить её кнопкой «Установить» (если телефон спросит, разрешите установку из этого источника)."

        /**
         * Разбор ответа сервера. versionCode принимается целым или дробным без остатка,
         * иначе 0; mandatory учитывается только как нестроковое значение.
         */
        fun fromJson(j: JsonObject): AppVersionInfo = AppVersionInfo(
            versionCode = ((j["versionCode"] as? JsonPrimitive)?.let { lit ->
                lit.longOrNull ?: lit.doubleOrNull?.takeIf { it % 1.0 == 0.0 }?.toLong()
            } ?: 0L).coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            versionName = j.text("versionName"),
            url = AppConfig.mediaUrl((j["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content),
            notes = j.text("notes"),
            mandatory = (j["mandatory"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true,
            abiUrls = abiUrlsOf(j["abiUrls"]),
        )

        /** Объект {abi → url}: пустые ключи и нестроковые значения пропускаются. */
        private fun abiUrlsOf(e: JsonElement?): Map<String, String> {
            // A missing or non-object value gives an empty map.
            val obj = e as? JsonObject ?: return emptyMap()
            return buildMap {
                for ((abi, value) in obj) {
                    if (abi.isBlank()) continue
                    // The value is trimmed first. Entries for which mediaUrl returns null are
                    // dropped.
                    AppConfig.mediaUrl((value as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim())
                        ?.let { put(abi, it) }
                }
            }
        }

        /**
         * A missing key, JSON null or non-primitive value gives "". Numbers and booleans give
         * their literal text.
         */
        private fun JsonObject.text(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
    }
}
