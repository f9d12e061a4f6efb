package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors

fun commandErrorText(e: Throwable): String {
    // A 404 gets a fixed "not supported yet" text. Other errors use ApiErrors.message.
    if (ApiErrors.status(e) == 404) {
        return "Сервер пока этого не умеет — скоро обновим"
    }
    return ApiErrors.message(e)
}
