/*
 * Persists user settings in a Preferences DataStore and exposes them as a stream of UserPrefs.
 * Each setter writes one key through an edit transaction, and the prefs flow re-maps every key on
 * each change, filling defaults for any that are absent.
 */
package app.rosa.assistant.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PreferencesRepository(private val context: Context) {

    /**
     * Missing keys fall back to defaults: onboarding and high contrast off, auto speak and tiles
     * on; a stored blank server URL also falls back to the built-in address.
     */
    val prefs: Flow<UserPrefs> = context.dataStore.data.map { p ->
        UserPrefs(
            onboarded = p[Keys.ONBOARDED] ?: false,
            language = AppLanguage.fromCode(p[Keys.LANGUAGE]),
            textSize = TextSize.fromName(p[Keys.TEXT_SIZE]),
            highContrast = p[Keys.HIGH_CONTRAST] ?: false,
            autoSpeak = p[Keys.AUTO_SPEAK] ?: true,
            showTiles = p[Keys.SHOW_TILES] ?: true,
            serverUrl = p[Keys.SERVER_URL]?.takeIf { it.isNotBlank() }
                ?: "https://assistant.example",
        )
    }

    suspend fun setOnboarded(v: Boolean) =
        context.dataStore.edit { it[Keys.ONBOARDED] = v }

    suspend fun setLanguage(v: AppLanguage) =
        context.dataStore.edit { it[Keys.LANGUAGE] = v.code }

    suspend fun setTextSize(v: TextSize) =
        context.dataStore.edit { it[Keys.TEXT_SIZE] = v.name }

    suspend fun setHighContrast(v: Boolean) =
        context.dataStore.edit { it[Keys.HIGH_CONTRAST] = v }

    suspend fun setAutoSpeak(v: Boolean) =
        context.dataStore.edit { it[Keys.AUTO_SPEAK] = v }

    suspend fun setShowTiles(v: Boolean) =
        context.dataStore.edit { it[Keys.SHOW_TILES] = v }

    suspend fun setServerUrl(v: String) =
        context.dataStore.edit { it[Keys.SERVER_URL] = v.trim().trimEnd('/') }

    /**
     * These key names are the stored identifiers; renaming one leaves previously saved values
     * unread.
     */
    private object Keys {
        val ONBOARDED = booleanPreferencesKey("onboarded")
        val LANGUAGE = stringPreferencesKey("language")
        val TEXT_SIZE = stringPreferencesKey("text_size")
        val HIGH_CONTRAST = booleanPreferencesKey("high_contrast")
        val AUTO_SPEAK = booleanPreferencesKey("auto_speak")
        val SHOW_TILES = booleanPreferencesKey("show_tiles")
        val SERVER_URL = stringPreferencesKey("server_url")
    }
}
