package ru.garsario.garsario.core.calls.engine

/**
 * Camera permission state.
 */
enum class CameraAccess { Granted, Denied, Blocked }
