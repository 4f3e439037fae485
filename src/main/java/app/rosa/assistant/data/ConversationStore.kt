package app.rosa.assistant.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the chat history as a single JSON file in the app's private storage.
 */
class ConversationStore(context: Context) {

    private val file = File(context.filesDir, "conversation.json")
    /**
     * Extra keys in the stored JSON are skipped, so decoding does not fail on fields ChatMessage
     * lacks.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(ChatMessage.serializer())

    suspend fun load(): List<ChatMessage> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        // A file that cannot be read or parsed counts as empty history instead of throwing.
        runCatching { json.decodeFromString(serializer, file.readText()) }
            .getOrElse { emptyList() }
    }

    suspend fun save(messages: List<ChatMessage>) = withContext(Dispatchers.IO) {
        // Keep only the most recent 200 messages.
        val trimmed = messages.takeLast(200)
        // Write to a temp file first, then swap it in place of the real one.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(serializer, trimmed))
        // If the direct rename fails, the old file is deleted and the rename retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        file.delete()
    }
}
