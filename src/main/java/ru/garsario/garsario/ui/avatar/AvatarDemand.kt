/*
 * Tracks which user id each visible key wants and returns the distinct ids after each change.
 */
package ru.garsario.garsario.ui.avatar

class AvatarDemand {
    private val entries = linkedMapOf<Any, String>()

    fun set(key: Any, id: String?, visible: Boolean): Set<String> {
        if (visible && !id.isNullOrBlank() && id != "heon-system") entries[key] = id else entries.remove(key)
        return entries.values.toSet()
    }
}
