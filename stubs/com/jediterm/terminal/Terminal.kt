// Stand-in for the terminal emulator library: the terminal's size, its scroll model and a process connector.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultBoundedRangeModel

enum class RequestOrigin { User }

fun interface TerminalResizeListener {
  fun onResize(oldTermSize: TermSize, newTermSize: TermSize)
}

class Terminal {
  @Volatile
  var size = TermSize(80, 24)
    private set
  val terminalWidth: Int
    get() = size.columns
  val terminalHeight: Int
    get() = size.rows
  private val resizeListeners = CopyOnWriteArrayList<TerminalResizeListener>()

  fun resize(newTermSize: TermSize, origin: RequestOrigin) {
    val oldTermSize = size
    size = newTermSize
    resizeListeners.forEach { it.onResize(oldTermSize, newTermSize) }
  }

  fun addResizeListener(listener: TerminalResizeListener) = resizeListeners.add(listener)

  fun removeResizeListener(listener: TerminalResizeListener) = resizeListeners.remove(listener)
}

class TerminalPanel {
  val verticalScrollModel = DefaultBoundedRangeModel()
}

/** Connects a terminal to a process, here a shell under `script`, which gives it a pseudo-terminal. */
class ProcessTtyConnector(val process: Process, private val charset: Charset, private val commandLine: List<String>) : TtyConnector {
  private val reader = InputStreamReader(process.inputStream, charset)

  @Volatile
  var size: TermSize? = null
    private set

  override fun read(buf: CharArray, offset: Int, length: Int): Int = reader.read(buf, offset, length)

  override fun write(bytes: ByteArray) = process.outputStream.run {
    write(bytes)
    flush()
  }

  override fun write(string: String) = write(string.toByteArray(charset))

  override fun isConnected(): Boolean = process.isAlive

  /**
   * Only records the size, so the shell under script keeps its old one; the library's connectors
   * pass a new size on to the process's pseudo-terminal.
   */
  override fun resize(termSize: TermSize) {
    size = termSize
  }

  override fun waitFor(): Int = process.waitFor()

  override fun ready(): Boolean = reader.ready()

  override fun getName(): String = commandLine.joinToString(" ")

  /** `script` ends its shell when it is ended. */
  override fun close() = process.destroy()
}
