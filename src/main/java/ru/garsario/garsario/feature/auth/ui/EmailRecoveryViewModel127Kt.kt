/*
 * Maps a failed recovery call to Russian user-facing text, using the HTTP status from a Retrofit
 * HttpException and, for 400, the operation name.
 */
@file:JvmName("EmailRecoveryViewModel127Kt")

package ru.garsario.garsario.feature.auth.ui

import retrofit2.HttpException

/**
 * Non-HTTP exceptions yield a null code and get the generic connection message; a 400 with an
 * unknown operation gets the settings-loading text.
 */
internal fun recoveryError127(error: Exception, operation: String): String =
    when ((error as? HttpException)?.code()) {
        400 -> when (operation) {
            "requestEmail" -> "Проверьте адрес почты и текущий пароль"
            "confirm" ->
                "Код неверен, истёк или уже использован. Проверьте код или запросите новый."
            "requestPassword" ->
                "Проверьте логин, телефон или подтверждённую почту"
            else -> "Не удалось загрузить настройки восстановления"
        }
        429 -> "Слишком много попыток. Подождите минуту и повторите."
        503, 404 -> "Восстановление по почте пока недоступно. Попробуйте позже."
        401, 403 -> "Не удалось подтвердить запрос. Закройте форму и повторите."
        else -> "Не удалось связаться с сервером. Попробуйте ещё раз."
    }
