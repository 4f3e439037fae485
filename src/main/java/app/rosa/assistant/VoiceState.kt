/*
 * Defines four voice states, declared as idle, listening, thinking and speaking.
 */
package app.rosa.assistant

enum class VoiceState { IDLE, LISTENING, THINKING, SPEAKING }
