package ru.garsario.garsario.feature.statuses.data

/** Thrown when story contacts could not be refreshed although a ready audience was required. */
internal class StoryContactsUnavailable123(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
