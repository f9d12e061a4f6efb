package ru.garsario.garsario.core.update

/** Состояние баннера обновления, переключается `when`-ом в Compose-блоке. */
sealed interface UpdatePrompt {
    /** Предложение обновиться — «Доступна версия X — тап». */
    data class Offer(val info: AppVersionInfo) : UpdatePrompt

    /** Нет доступа «Установка неизвестных приложений» — гайд → настройки. */
    data class NeedPermission(val info: AppVersionInfo) : UpdatePrompt

    /**
     * Скачивание обновления. [slowVpn] — показать soft-hint «через VPN может
     * не получиться».
     */
    data class Downloading(val progress: Double, val slowVpn: Boolean = false) : UpdatePrompt

    /** Предложение обновиться через магазин. */
    data object StoreOffer : UpdatePrompt

    /** Гибкое обновление скачано целиком → CTA «Перезапустить». */
    data object StoreReady : UpdatePrompt
}
