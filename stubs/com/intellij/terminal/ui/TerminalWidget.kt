// Stand-in for the host IDE's terminal widget interface.
package com.intellij.terminal.ui

import com.jediterm.terminal.TtyConnector

interface TerminalWidget {
  val ttyConnector: TtyConnector?
  val ttyConnectorAccessor: TtyConnectorAccessor
}

/** Runs actions with the widget's connector: at once, or when the connector arrives. */
class TtyConnectorAccessor {
  private val waiting = ArrayList<(TtyConnector) -> Unit>()

  @Volatile
  var ttyConnector: TtyConnector? = null
    private set

  fun connect(connector: TtyConnector) {
    val ready = synchronized(this) {
      ttyConnector = connector
      waiting.toList().also { waiting.clear() }
    }
    ready.forEach { it(connector) }
  }

  fun executeWithTtyConnector(action: (TtyConnector) -> Unit) {
    val connector = synchronized(this) { ttyConnector.also { if (it == null) waiting.add(action) } } ?: return
    action(connector)
  }
}
