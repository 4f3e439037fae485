/*
 * Enumerates the only two roles, USER and ASSISTANT, in that ordinal order.
 */
package app.rosa.assistant.data

enum class Role { USER, ASSISTANT }
