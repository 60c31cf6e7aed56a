package com.jetbrains.rdserver.terminal

import com.intellij.util.io.toByteArray
import com.jetbrains.codeWithMe.model.RdTerminalSession

fun RdTerminalSession.write(text: String) {
  output.fire(text.encode())
}

/**
 * Encodes as UTF-8, as terminal output from BackendTtyConnector is.
 */
fun String.encode(): List<Byte> = Charsets.UTF_8.encode(this).toByteArray().toList()
