// Stand-in for the host IDE's message bundle.
package com.intellij.execution

object ExecutionBundle {
  private val messages = mapOf("terminal.default.title" to "Local")

  fun message(key: String): String = messages[key] ?: key
}
