package ru.garsario.garsario.core.storage

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore backing the local settings. */
internal val Context.xionSettings by preferencesDataStore(name = "xion_settings")
