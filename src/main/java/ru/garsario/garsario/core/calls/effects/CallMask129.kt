/*
 * Mask entry whose category defaults to "Образы" when callers omit it.
 */
package ru.garsario.garsario.core.calls.effects

data class CallMask129(val id: String, val title: String, val category: String = "Образы")
