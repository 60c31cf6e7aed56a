/*
 * Wraps a tty connector and passes every call through to it. It publishes each chunk it reads as
 * UTF-8 bytes on output and fires closed when the terminal closes. Its lifetime is nested in the
 * project's, and BackendTerminalManager.bindTerminal assigns sessionId.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.util.application
import com.intellij.util.io.toByteArray
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import org.jetbrains.plugins.terminal.ProxyTtyConnector

private val LOG = logger<BackendTtyConnector>()

open class BackendTtyConnector(project: Project, override val connector: TtyConnector) : ProxyTtyConnector {
  private val lifetimeDef = project.defineNestedLifetime()
  val output = Signal<List<Byte>>()
  val closed = Signal<Unit>()
  val lifetime = lifetimeDef.lifetime

  // Replacing a non-null id with a different one logs an error but still takes effect; null and
  // equal values are accepted without a message.
  var sessionId: String? = null
    set(value) {
      val current = field
      if (current != null && value != null && current != value) {
        LOG.error("Terminal already has $current as session id, force reset session id to $value")
      }
      field = value
    }


  override fun close() {
    connector.close()
    // Fires closed and ends the lifetime later via invokeLater. The alive check means a repeated
    // close, or a project lifetime that has already ended, fires nothing more.
    application.invokeLater {
      if (lifetime.isNotAlive) return@invokeLater
      closed.fire()
      lifetimeDef.terminate()
    }
  }

  override fun resize(termSize: TermSize) {
    connector.resize(termSize)
  }

  override fun getName(): String {
    return connector.name
  }

  override fun isConnected(): Boolean {
    return connector.isConnected
  }

  override fun waitFor(): Int {
    return connector.waitFor()
  }

  override fun ready(): Boolean {
    return connector.ready()
  }

  override fun write(bytes: ByteArray) {
    connector.write(bytes)
  }

  override fun write(string: String) {
    connector.write(string)
  }

  override fun read(buf: CharArray, offset: Int, length: Int): Int {
    val res = connector.read(buf, offset, length)
    // A zero or negative count fires nothing. For example, reading the 3 chars "héy" publishes 4
    // bytes, since é takes two bytes in UTF-8.
    if (res > 0) {
      output.fire(
        Charsets.UTF_8.encode(
          buf.concatToString(offset, offset + res),
        ).toByteArray().toList()
      )
    }
    return res
  }
}
