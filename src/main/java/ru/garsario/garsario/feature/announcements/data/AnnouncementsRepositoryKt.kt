@file:JvmName("AnnouncementsRepositoryKt")

package ru.garsario.garsario.feature.announcements.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Прочитать строковое поле из JSON.
internal fun JsonObject.str(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
