package ru.garsario.garsario.feature.calls.screen.link

/** Оценка качества канала. */
enum class LinkGrade {
    /** Нет данных. */
    Unknown,
    /** Связь хорошая. */
    Good,
    /** Нет ответа. */
    Ringing,
    /** Есть связь, но канал нестабилен. */
    Weak,
    /** Связи нет. */
    Broken,
}
