package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Сборка настроек семьи для записи обратно в payload.
 *
 * Чужие ключи не затираем: каждую запись сначала копируем текущие настройки,
 * перекладываем наш кусок и отдаём результат целиком.
 */
object KinSettings {

    /**
     * Map key under which per-family prefs are stored, keyed by family id.
     */
    const val FAMILY_PREFS_KEY = "familyPrefs"

    /**
     * Кладёт дерево в настройки. Старое дерево из `relatives` уносим в бэкап,
     * если бэкапа там ещё нет.
     */
    fun withTree(settings: JsonObject?, tree: KinTree): JsonObject = buildJsonObject {
        val src = settings.orEmpty()
        // Every existing key is copied first, so keys this object does not manage survive the
        // write.
        src.forEach { (key, value) -> put(key, value) }

        val oldTree = src["relatives"]
        // The backup is written only once: later saves keep the first copy of `relatives` instead
        // of overwriting it.
        if (oldTree != null && !src.containsKey(LEGACY_BACKUP_KEY)) {
            put(LEGACY_BACKUP_KEY, oldTree)
        }

        // Set after the copy, so it replaces any earlier `relativesTree`.
        put("relativesTree", tree.toJson())
    }

    fun readFamilyPrefs(settings: JsonObject?, familyId: String): FamilyPrefs {
        // A missing or non-object value at either level yields default prefs instead of failing.
        val all = settings?.get(FAMILY_PREFS_KEY) as? JsonObject ?: return FamilyPrefs()
        val mine = all[familyId] as? JsonObject ?: return FamilyPrefs()
        return FamilyPrefs.fromJson(mine)
    }

    fun withFamilyPrefs(settings: JsonObject?, familyId: String, prefs: FamilyPrefs): JsonObject =
        buildJsonObject {
            settings.orEmpty().forEach { (key, value) -> put(key, value) }

            put(
                FAMILY_PREFS_KEY,
                buildJsonObject {
                    // Other families' entries are kept. If the stored value is not an object, it
                    // is replaced by a map holding only this family.
                    val mine = (settings?.get(FAMILY_PREFS_KEY) as? JsonObject).orEmpty()
                    mine.forEach { (id, value) -> put(id, value) }
                    put(familyId, prefs.toJson())
                },
            )
        }

    private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()

    /** Ключ, под который старое дерево из `relatives` уезжает в бэкап. */
    const val LEGACY_BACKUP_KEY = "relativesLegacyBackup"
}
