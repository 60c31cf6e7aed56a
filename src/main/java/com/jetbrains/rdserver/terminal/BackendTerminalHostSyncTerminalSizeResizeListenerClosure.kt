package com.jetbrains.rdserver.terminal

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TerminalResizeListener
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSize
import org.jetbrains.plugins.terminal.ShellTerminalWidget

/**
 * Keeps the size of a Host-origin session equal to the size of the widget's terminal.
 */
internal class BackendTerminalHostSyncTerminalSizeResizeListenerClosure(
  private val model: RdTerminalSession,
  private val host: BackendTerminalHost,
  private val widget: ShellTerminalWidget,
) : TerminalResizeListener {
  /**
   * Both sizes passed in are ignored; the model always gets the widget terminal's current size.
   */
  override fun onResize(oldTermSize: TermSize, newTermSize: TermSize) {
    model.size.set(with(host) { RdTerminalSize.fromTerminalSize(widget.terminal.size) })
  }
}
