package ru.garsario.garsario.core.update

/** Result of an app-update check. */
enum class StoreCheck {
    /**
     * NoStoreUpdater.check always yields UpToDate, never Available or Failed.
     */
    Available,
    UpToDate,
    Failed,
}
