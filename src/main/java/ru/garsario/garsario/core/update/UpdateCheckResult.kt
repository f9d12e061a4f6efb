package ru.garsario.garsario.core.update

/** Итог одного цикла проверки обновлений. */
enum class UpdateCheckResult {
    /** Найдено новое обновление — предложение показано. */
    Offered,

    /** Сервер ответил, но обновления нет. */
    UpToDate,

    /** Проверка не отработала. */
    Failed,
}
