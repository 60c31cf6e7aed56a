package com.jetbrains.rdserver.terminal

import com.intellij.util.io.toByteArray
import com.jetbrains.codeWithMe.model.RdTerminalSession
import java.nio.charset.Charset

fun RdTerminalSession.write(text: String) {
  output.fire(text.encode())
}

/**
 * Uses the JVM default charset, whereas terminal output from BackendTtyConnector is encoded as
 * UTF-8.
 */
fun String.encode(): List<Byte> = Charset.defaultCharset().encode(this).toByteArray().toList()
