// Stand-in for the host IDE's terminal title and terminal widget base.
package com.intellij.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.ui.TerminalWidget
import java.util.concurrent.CopyOnWriteArrayList

fun interface TerminalTitleListener {
  fun onTitleChanged(terminalTitle: TerminalTitle)
}

class TerminalTitle {
  var userDefinedTitle: String? = null
  var applicationTitle: String? = null
  var defaultTitle: String? = null
  var trackTerminalApplicationTitleChanges = false
  private val listeners = CopyOnWriteArrayList<TerminalTitleListener>()

  /** Applies [block] and tells the listeners. */
  fun change(block: TerminalTitle.() -> Unit) {
    block()
    listeners.forEach { it.onTitleChanged(this) }
  }

  fun addTitleListener(listener: TerminalTitleListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}

abstract class JBTerminalWidget : TerminalWidget {
  companion object {
    fun asJediTermWidget(widget: TerminalWidget): JBTerminalWidget? = widget as? JBTerminalWidget
  }
}
