// Stand-in for the host IDE's logger: prints to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  companion object {
    fun getInstance(cl: Class<*>): Logger = Logger(cl.name)
  }

  fun warn(message: String) = System.err.println("WARN [$category] $message")

  fun error(message: String) = System.err.println("ERROR [$category] $message")
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
