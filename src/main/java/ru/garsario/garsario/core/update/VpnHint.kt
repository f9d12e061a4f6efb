package ru.garsario.garsario.core.update

/**
 * Подсказка про VPN — в карточке обновления и под прогрессом скачивания.
 */
object VpnHint {
    const val TEXT =
        "Включён VPN — через него обновление может скачиваться несколько минут. " +
            "Без VPN — за несколько секунд. Можно выключить VPN на время скачивания."

    /** Показывать ли подсказку в предложении обновления: только при включённом VPN. */
    fun inOffer(vpn: Boolean): Boolean = vpn

    /**
     * Below this elapsed time the hint stays hidden, which also rules out dividing by zero.
     */
    const val WATCH_MS = 10_000L
    /**
     * The share is scaled to a WATCH_MS window: 5 MB of 100 MB in 10 s gives 0.05, so the hint
     * shows despite 512 KB/s.
     */
    const val MIN_SHARE = 0.20
    const val MIN_BYTES_PER_SEC = 300.0 * 1024 // 300 КБ/с

    /**
     * Показывать ли подсказку над идущим скачиванием: VPN включён, прошло не меньше
     * [WATCH_MS], и скачка идёт медленнее [MIN_BYTES_PER_SEC] либо, при известном
     * размере [total], набирает за окно [WATCH_MS] меньше [MIN_SHARE] от него.
     */
    fun duringDownload(vpn: Boolean, elapsedMs: Long, sessionBytes: Long, total: Long): Boolean =
        vpn &&
            elapsedMs >= WATCH_MS &&
            (
                (1000.0 * sessionBytes / elapsedMs < MIN_BYTES_PER_SEC) ||
                    (total > 0 && (sessionBytes.toDouble() / total) * WATCH_MS / elapsedMs < MIN_SHARE)
            )
}
