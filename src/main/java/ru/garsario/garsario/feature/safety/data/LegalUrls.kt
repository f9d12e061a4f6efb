package ru.garsario.garsario.feature.safety.data

/**
 * Каталог юридических URL, выданный сервером. Дефолты используются,
 * когда сервер не прислал корректный URL.
 */
data class LegalUrls(
    val terms: String = "https://site.example/legal/terms",
    val privacy: String = "https://site.example/legal/privacy",
    val support: String = "https://site.example/legal/support",
)
