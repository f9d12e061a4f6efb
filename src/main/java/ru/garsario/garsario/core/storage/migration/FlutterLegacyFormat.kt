package ru.garsario.garsario.core.storage.migration

// logcat-тег миграционного пакета
internal const val MIGRATION_TAG = "XionMigration"
