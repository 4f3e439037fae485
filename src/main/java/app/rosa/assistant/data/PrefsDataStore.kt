package app.rosa.assistant.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store, shared by every context of the process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "rosa_prefs")
