/*
 * These two values name the purpose of an origin probe: API admission or bulk diagnostics.
 */
package ru.garsario.garsario.core.net

enum class OriginProbePurpose133 {
API_ADMISSION,
BULK_DIAGNOSTIC
}
