package ru.garsario.garsario.core.api

import kotlinx.serialization.json.Json

/** Json сервера: неизвестные поля игнорируются, null не пишутся, разбор нестрогий. */
val xionJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Null or unknown enum value for a non-null field takes the field's default.
    coerceInputValues = true
    isLenient = true
    encodeDefaults = false
}
