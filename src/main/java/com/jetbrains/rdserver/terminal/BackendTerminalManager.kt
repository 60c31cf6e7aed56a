/*
 * Binds backend terminal widgets to remote client sessions: a widget whose connector is a
 * BackendTtyConnector gets a session id and is bound to the BackendTerminalHost of each remote
 * client session. Widgets are bound when they are created, either here or through
 * BackendTerminalRunner, and connectClientToAllTerminals binds the existing ones for a client that
 * joins later.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.jetbrains.rd.platform.util.noReenter
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

@Service(Service.Level.PROJECT)
class BackendTerminalManager(private val project: Project) {

  /**
   * Key passed to noReenter both here and in BackendTerminalRunner.createShellTerminalWidget, so
   * the two binding paths share one guard.
   */
  val terminalCreationInProcess = Any()

  @Deprecated(
    message = "All terminals are shared, so this does nothing, if you need to have a specific protocol session id for the terminal, you can use createWidgetForSpecificId(String, String)"
  )
  @ApiStatus.ScheduledForRemoval
  fun shareTerminal(widget: ShellTerminalWidget, sessionId: String) {
  }

  /**
   * Creates a tool window session and binds it under the caller's sessionId rather than a
   * generated one.
   */
  fun createWidgetForSpecificId(sessionId: String, @Nls sessionName: String?, shellCommand: List<String>?) =
    noReenter(terminalCreationInProcess) {
      val widget = TerminalToolWindowManager.getInstance(project)
        .createNewSession(null, sessionName, shellCommand, true, false)
      bindTerminal(project, widget, sessionId)
    }


  /**
   * Binds each existing backend terminal that already has a session id to this client's host,
   * skipping any the host reports as already bound.
   */
  fun connectClientToAllTerminals(session: ClientProjectSession) {
    val terminalWidgets = TerminalToolWindowManager.getInstance(project).terminalWidgets
    terminalWidgets.filter { ShellTerminalWidget.asShellJediTermWidget(it) != null }.forEach { widget ->
      val ttyConnector = widget.ttyConnector as? BackendTtyConnector ?: return@forEach
      val sessionId = ttyConnector.sessionId ?: return@forEach
      val service = BackendTerminalHost.getInstance(session)
      if (!service.isSessionBound(sessionId)) {
        service.bind(ShellTerminalWidget.asShellJediTermWidget(widget)!!, ttyConnector)
      }
    }
  }

  companion object {
    private val LOG = logger<BackendTerminalManager>()

    fun getInstance(project: Project): BackendTerminalManager = project.getService(BackendTerminalManager::class.java)

    private var nextSessionIdIndex: Int = 0
    /**
     * An id is the local client id, then "#", then a counter that lives in the companion and so is
     * shared across projects; successive calls end in #0, #1, #2.
     */
    @ApiStatus.Internal
    fun createSessionId(): String {
      return ClientId.localId.value + "#" + (nextSessionIdIndex++)
    }

    /**
     * Widgets that are not a ShellTerminalWidget are logged and left unbound. Once the connector
     * is available it must be a BackendTtyConnector; it takes the given id or a fresh one and is
     * bound for each remote client session.
     */
    fun bindTerminal(project: Project, widget: TerminalWidget, sessionId: String? = null) {
      val jbTerminalWidget = JBTerminalWidget.asJediTermWidget(widget) as? ShellTerminalWidget
      if (jbTerminalWidget == null) {
          LOG.warn("Skipping binding of widget $widget, because JBTerminalWidget.asJediTermWidget(widget) returned null")
          return
      }

      widget.ttyConnectorAccessor.executeWithTtyConnector { ttyConnector ->
        val backendTtyConnector = ttyConnector as? BackendTtyConnector ?: return@executeWithTtyConnector
        backendTtyConnector.sessionId = sessionId ?: createSessionId()
        ClientSessionsUtil.forEachSession(project, ClientKind.REMOTE) { session: ClientProjectSession ->
          BackendTerminalHost.getInstance(session).bind(jbTerminalWidget, backendTtyConnector)
        }
      }
    }
  }
}
