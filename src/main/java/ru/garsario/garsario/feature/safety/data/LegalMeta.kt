/*
 * Parses server JSON into LegalMeta and returns null when the terms version reads as null or
 * blank. Each link is kept only if its scheme is http or https; otherwise the matching LegalUrls
 * default is used. The operator name and contact email are trimmed and become null when empty.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject

/**
 * Публичные юридические мета-данные сервера. Опциональные поля:
 * при отсутствии остаются null (нет выдуманных контактов).
 */
data class LegalMeta(
    val termsVersion: String,
    val urls: LegalUrls,
    val operatorName: String? = null,
    val contactEmail: String? = null,
) {
    companion object {
        /** Парсер ответа сервера. null — мета не содержит версии документов. */
        fun fromJson(j: JsonObject): LegalMeta? {
            val version = j.str("termsVersion")?.trim().orEmpty()
            if (version.isEmpty()) return null
            val defaults = LegalUrls()
            return LegalMeta(
                termsVersion = version,
                urls = LegalUrls(
                    terms = j.url("termsUrl", defaults.terms),
                    privacy = j.url("privacyUrl", defaults.privacy),
                    support = j.url("supportUrl", defaults.support),
                ),
                operatorName = j.text("operatorName"),
                contactEmail = j.text("contactEmail"),
            )
        }

        /** Принимаются только http(s)-ссылки; иное значение → default. */
        private fun JsonObject.url(key: String, fallback: String): String {
            val v = str(key)?.trim().orEmpty()
            val scheme = v.substringBefore("://", "").lowercase()
            return if (scheme == "https" || scheme == "http") v else fallback
        }

        private fun JsonObject.text(key: String): String? =
            str(key)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
