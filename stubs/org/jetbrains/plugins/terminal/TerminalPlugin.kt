// Stand-in for the host IDE's terminal plug-in: shell widgets, the runner that starts shells, and the tool window's sessions.
package org.jetbrains.plugins.terminal

import com.intellij.execution.ExecutionBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.TerminalTitle
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.terminal.ui.TtyConnectorAccessor
import com.jediterm.terminal.ProcessTtyConnector
import com.jediterm.terminal.Terminal
import com.jediterm.terminal.TerminalPanel
import com.jediterm.terminal.TtyConnector
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

interface ProxyTtyConnector : TtyConnector {
  val connector: TtyConnector
}

/** Reads its connector on a thread of its own, keeps what it read as its screen, and closes the connector at the end. */
class ShellTerminalWidget(val project: Project, parent: Disposable) : JBTerminalWidget(), Disposable {
  companion object {
    fun asShellJediTermWidget(widget: TerminalWidget): ShellTerminalWidget? = widget as? ShellTerminalWidget
  }

  val terminalTitle = TerminalTitle()
  val terminal = Terminal()
  val terminalPanel = TerminalPanel()
  override val ttyConnectorAccessor = TtyConnectorAccessor()
  override val ttyConnector: TtyConnector
    get() = ttyConnectorAccessor.ttyConnector ?: error("$this has no connector yet")
  val processTtyConnector: ProcessTtyConnector?
    get() = generateSequence(ttyConnector) { (it as? ProxyTtyConnector)?.connector }.filterIsInstance<ProcessTtyConnector>().firstOrNull()
  /**
   * Keeps the raw output, escape sequences included, so screenRows gives the last output lines
   * rather than an emulated screen; the library's widget interprets output into a screen buffer.
   */
  private val screen = StringBuilder()
  @Volatile
  var enterPressedCount = 0
  @Volatile
  var anyKeyPressedCount = 0

  init {
    Disposer.register(parent, this)
  }

  fun connect(connector: TtyConnector) {
    ttyConnectorAccessor.connect(connector)
    thread(isDaemon = true, name = "terminal reader") {
      val buf = CharArray(4096)
      while (true) {
        val count = try { connector.read(buf, 0, buf.size) } catch (_: IOException) { -1 }
        if (count < 0) break
        synchronized(screen) { screen.appendRange(buf, 0, count) }
      }
      connector.close()
    }
  }

  /** The screen's last rows, as many as the terminal is high. */
  fun screenRows(): List<String> =
    synchronized(screen) { screen.toString() }.replace("\r", "").split('\n').takeLast(terminal.terminalHeight)

  fun handleEnterPressed() {
    enterPressedCount++
  }

  fun handleAnyKeyPressed() {
    anyKeyPressedCount++
  }

  fun asNewWidget(): TerminalWidget = this

  override fun dispose() {
    ttyConnectorAccessor.ttyConnector?.close()
  }
}

class ShellStartupOptions(val shellCommand: List<String>?)

open class LocalTerminalDirectRunner(val project: Project) {
  open fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget =
    ShellTerminalWidget(project, parent).also { it.connect(createTtyConnector(startupOptions)) }

  /** Starts the shell under util-linux `script`, so that it runs on a real pseudo-terminal. */
  open fun createTtyConnector(startupOptions: ShellStartupOptions): TtyConnector {
    val command = startupOptions.shellCommand ?: listOf(System.getenv("SHELL") ?: "/bin/sh")
    val commandLine = command.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
    // The plug-in's runner starts the shell on a pseudo-terminal through pty4j, not under script.
    val process = ProcessBuilder("script", "-qfec", commandLine, "/dev/null").redirectErrorStream(true).start()
    return ProcessTtyConnector(process, Charsets.UTF_8, command)
  }
}

/** A tool window tab's content; its display name is the tab's name. */
class Content(displayName: String) {
  private val changes = PropertyChangeSupport(this)
  var displayName: String = displayName
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("displayName", old, value)
    }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)

  fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)
}

class TerminalContainer(val widget: TerminalWidget, val content: Content)

class TerminalToolWindowManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project): TerminalToolWindowManager = project.getService(TerminalToolWindowManager::class.java)
  }

  /** The project's terminal runner, which the host sets. */
  var terminalRunner = LocalTerminalDirectRunner(project)
  private val containers = CopyOnWriteArrayList<TerminalContainer>()
  val terminalWidgets: List<TerminalWidget>
    get() = containers.map { it.widget }

  fun createNewSession(runner: LocalTerminalDirectRunner?, tabName: String?, shellCommand: List<String>?,
                       requestFocus: Boolean, deferSessionStartUntilUiShown: Boolean): TerminalWidget {
    // The stub ignores requestFocus and deferSessionStartUntilUiShown and starts the shell at
    // once; the plug-in's manager focuses the new tab on request and can hold back the shell until
    // its tab is shown.
    val widget = (runner ?: terminalRunner).createShellTerminalWidget(project, ShellStartupOptions(shellCommand))
    containers.add(TerminalContainer(widget, Content(tabName ?: ExecutionBundle.message("terminal.default.title"))))
    return widget
  }

  fun getContainer(widget: TerminalWidget): TerminalContainer? = containers.find { it.widget == widget }
}
