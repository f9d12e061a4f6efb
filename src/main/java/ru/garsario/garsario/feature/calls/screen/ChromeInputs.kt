package ru.garsario.garsario.feature.calls.screen

/** Inputs that decide the call chrome. */
internal data class ChromeInputs(
    val direct: Boolean,
    val video: Boolean,
    val answered: Boolean,
    val overlayOpen: Boolean = false,
    val banner: Boolean = false,
    val held: Boolean = false,
    val waiting: Boolean = false,
    val talkBack: Boolean = false,
)
