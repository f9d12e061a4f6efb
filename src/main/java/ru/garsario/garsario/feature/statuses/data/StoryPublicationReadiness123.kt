/*
 * Turns story-publication failures into Russian messages for the user, and reads a strict JSON
 * boolean flag for the contacts source.
 */
package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.garsario.garsario.core.api.ApiErrors

/**
 * A missing key, a JSON null or a quoted "true" all throw, because only an unquoted true or false
 * literal passes.
 */
internal fun JsonObject.storySourceFlag123(name: String): Boolean =
    (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
        ?: throw StoryContactsUnavailable123(
            "Не удалось подтвердить состояние контактов. Попробуйте ещё раз.",
        )

/** Переводит сбой публикации истории в текст для пользователя; сообщения без кириллицы заменяются общим текстом. */
internal fun storyPublicationFailure123(error: Throwable): String {
    if (error is StoryContactsUnavailable123) return error.message.orEmpty()
    // Matches the message from StoryContract114.requireProtected; any other IllegalStateException
    // falls through to the code mapping below.
    if (
        error is IllegalStateException &&
        error.message == "Сервер ещё не поддерживает защищённые истории"
    ) {
        return "Сервер не подтвердил защищённый формат историй. Попробуйте позже."
    }
    // Unmapped codes that contain Cyrillic are shown after a prefix, so "Ошибка" becomes "Не
    // удалось выложить: Ошибка". The range А..я leaves out ё and Ё, which is why they are tested
    // separately.
    return when (val code = ApiErrors.message(error)) {
        "source_conflict" ->
            "Для истории контактам обновите контакты на выбранном телефоне и попробуйте ещё раз."
        "story_daily_limit" ->
            "Достигнут дневной лимит историй. Попробуйте позже."
        "story_publication_not_available" ->
            "Для истории контактам обновите контакты на выбранном телефоне и попробуйте ещё раз."
        "revision_conflict" ->
            "Список контактов изменился. Попробуйте выложить историю ещё раз."
        "invalid_story_asset" ->
            "Не удалось подтвердить файл истории. Выберите его заново."
        "mobile_source_required" ->
            "Для истории контактам обновите контакты на выбранном телефоне и попробуйте ещё раз."
        else -> if (code.any { it in 'А'..'я' || it == 'ё' || it == 'Ё' }) {
            "Не удалось выложить: $code"
        } else {
            "Не удалось выложить историю. Попробуйте позже."
        }
    }
}
