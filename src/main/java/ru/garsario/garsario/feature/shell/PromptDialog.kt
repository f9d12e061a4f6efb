package ru.garsario.garsario.feature.shell

/** Which startup explanation dialog is shown. */
enum class PromptDialog { Notifications, FullScreen, Battery }
