package ru.garsario.garsario.feature.share

/** Отказ приёма шаринга. */
class ShareRejected(message: String) : Exception(message)
