package ru.garsario.garsario.core.badge

/** Активити рабочего стола с компонентом — нужно, чтобы опознать «запасной» экран настроек. */
data class HomeActivity(
    val packageName: String,
    val className: String,
) {
    /** Запасной экран настроек — не настоящий лаунчер, считать его рабочим столом нельзя. */
    val isFallbackHome: Boolean
        get() = packageName == FALLBACK_HOME_PACKAGE && className == FALLBACK_HOME_CLASS

    /**
     * Both package and class must match; another activity from the settings package counts as a
     * real home.
     */
    private companion object {
        const val FALLBACK_HOME_PACKAGE = "com.android.settings"
        const val FALLBACK_HOME_CLASS = "com.android.settings.FallbackHome"
    }
}
