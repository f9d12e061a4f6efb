package ru.garsario.garsario.feature.share

/** Итог копирования: скопированное, отвергнутое по размеру (имя → байты) и число сбоев. */
data class ShareCopy(
    val items: List<ShareItem>,
    val excluded: List<Pair<String, Long>>,
    val failed: Int,
)
