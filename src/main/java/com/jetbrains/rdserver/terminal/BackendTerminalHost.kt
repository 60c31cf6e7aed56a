/*
 * Mirrors the host's shell terminal widgets into the protocol terminal model of one client project
 * session, so a remote client can view them and, when allowed, drive them. bind ties one widget
 * and its BackendTtyConnector to an RdTerminalSession, keyed by the connector's session id. It
 * links title, closing, input, output (with a one-time initial screen state), port forwarding,
 * size and scroll position. Every subscription lives on the intersection of the service lifetime
 * and the connector lifetime. The two nested listener classes call bind or BackendTerminalManager
 * when the client creates a session or a client project session starts.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.execution.ExecutionBundle
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.RdEventSource
import com.intellij.openapi.rd.advise
import com.intellij.terminal.TerminalTitle
import com.intellij.terminal.TerminalTitleListener
import com.intellij.util.getApplication
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.codeWithMe.model.RdTerminalTitle
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.TerminalModel
import com.jetbrains.codeWithMe.model.getTerminalModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.ui.converters.createScreenStateModel
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import java.beans.PropertyChangeListener
import javax.swing.event.ChangeListener
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

class BackendTerminalHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    fun getInstance(session: ClientProjectSession): BackendTerminalHost {
      // error throws IllegalStateException when the session has no such service registered.
      return session.getService(BackendTerminalHost::class.java) ?: error("Can't find service for $session")
    }
  }

  /**
   * Resolved again on every access from the session's protocol model rather than cached.
   */
  private val terminalModel: TerminalModel
    get() = session.getProtocolModel().getTerminalModel()

  /**
   * Session ids already wired by bind, which isSessionBound reports on; entries are only added in
   * the shown code.
   */
  private val bindSessions = HashSet<String>()

  fun isSessionBound(sessionId: String): Boolean = sessionId in bindSessions

  private val terminalToolWindowPortLabel = "terminalToolWindowPort"

  private val newlineByte = '\n'.code.toByte()

  fun bind(widget: ShellTerminalWidget, connector: BackendTtyConnector) {
    // Connectors without a session id, and clients whose terminal access is Disabled, get no
    // mirrored session.
    val sessionId = connector.sessionId ?: return
    if (ClientPermissionManager.getInstance(session).terminalAccess == TerminalAccessLevel.Disabled) return
    // The intersection ends as soon as either the service or the connector ends, which tears down
    // every listener registered below.
    val lifetime = serviceLifetime.intersect(connector.lifetime)

    val existingTerminalSession = terminalModel.sessions[sessionId]
    // A session the client created is reused; otherwise a Host-origin session with the widget's
    // current title is created and registered under the id.
    val rSession = existingTerminalSession ?: RdTerminalSession(RdTerminalSessionOrigin.Host, null).also {
      it.title.value = RdTerminalTitle.fromTerminalTitle(widget.terminalTitle)
      terminalModel.sessions[sessionId] = it
    }
    // an already existing session is bound only once
    if (existingTerminalSession != null && sessionId in bindSessions)
      return
    bindSessions.add(sessionId)

    widget.terminalTitle.change {
      // Lets titles set by programs running in the shell reach the title listener that
      // bindTerminalTitle installs.
      trackTerminalApplicationTitleChanges = true
    }
    bindTerminalTitle(widget.terminalTitle, lifetime, rSession.title)
    val container = TerminalToolWindowManager.getInstance(widget.project).getContainer(widget.asNewWidget())
    if (container != null) {
      val content = container.content
      val listener =
        PropertyChangeListener { e -> if (e.propertyName == "displayName") UserFocusManager.getInstance(widget.project).updateCurrentFocus() }
      content.addPropertyChangeListener(listener)
      lifetime.onTermination { content.removePropertyChangeListener(listener) }
    }

    connector.closed.advise(lifetime) {
      rSession.closed.set(true)
    }

    // Only the controlling client may kill the real connector by marking the session closed.
    if (session.isController)
      rSession.closed.whenTrue(lifetime) {
        connector.connector.close()
      }

    rSession.input.advise(lifetime) {
      // Access is checked per input event, so a permission downgrade takes effect immediately and
      // anything short of FullAccess silently drops keystrokes.
      if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.FullAccess)
        return@advise
      if (session.isController)
        UnattendedHostActivityTracker.getInstance().controllerActivity()

      // A carriage return anywhere in the chunk counts as Enter, e.g. the bytes of "ls\r" call
      // handleEnterPressed once.
      val enterPressed = it.any { b -> b == '\r'.code.toByte() }
      connector.write(it.toByteArray())

      if (enterPressed)
        widget.handleEnterPressed()
      else
        widget.handleAnyKeyPressed()
    }

    // the initial screen state is sent once, when the client connects to the output
    val initialSyncLifetimeDef = lifetime.createNested()
    rSession.outputConnected.whenTrue(initialSyncLifetimeDef.lifetime) {
      if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.Disabled) {
        rSession.initialState.set(widget.createScreenStateModel())
      }

      // This subscription uses the full lifetime, not the nested one, so output keeps flowing
      // after the initial sync ends.
      connector.output.advise(lifetime) {
        if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.Disabled) {
          rSession.output.fire(it)
        }
      }
      // Ending the nested lifetime stops whenTrue, so a later outputConnected true neither resends
      // the screen state nor subscribes to output a second time.
      initialSyncLifetimeDef.terminate()
    }

    val terminalSessionPortForwarding = setupPortForwarding(lifetime, connector, widget)
    rSession.portForwardingSession.set(terminalSessionPortForwarding)

    syncTerminalSize(widget, rSession, lifetime)

    syncTerminalScrolling(widget, rSession, sessionId, lifetime)
  }

  private fun setupPortForwarding(lifetime: Lifetime, connector: BackendTtyConnector,
                                  widget: ShellTerminalWidget): SessionPortForwarding? {
    val pid =
      try {
        // Some process implementations throw UnsupportedOperationException from pid(), which is
        // treated the same as having no process.
        widget.processTtyConnector?.process?.pid()
      } catch (_: UnsupportedOperationException) {
        null
      }

    if (pid == null) {
      Logger.getInstance(BackendTerminalHost::class.java).warn("shell pid is null -> port forwarding will not work")
      return null
    }

    // A null result means no port-forwarding session, and the model's portForwardingSession is
    // then set to null.
    val sessionAndPortListener =
      PortForwardingSessionUtils.setupPortForwardingSession(lifetime, session.appSession, pid, terminalToolWindowPortLabel, false)
      ?: return null

    connector.output.advise(lifetime) {
      // Any output chunk containing a newline resets the watcher's delay.
      if (it.contains(newlineByte)) {
        sessionAndPortListener.watcher.resetDelay()
      }
    }
    return sessionAndPortListener.session
  }

  private fun RdTerminalTitle.Companion.fromTerminalTitle(terminalTitle: TerminalTitle): RdTerminalTitle {
    return RdTerminalTitle(
      terminalTitle.userDefinedTitle,
      terminalTitle.applicationTitle,
      terminalTitle.defaultTitle ?: ExecutionBundle.message("terminal.default.title")
    )
  }

  /**
   * Columns map to width and rows map to height.
   */
  internal fun RdTerminalSize.Companion.fromTerminalSize(termSize: TermSize) =
    RdTerminalSize(termSize.columns, termSize.rows)

  private fun bindTerminalTitle(terminalTitle: TerminalTitle, lifetime: Lifetime,
                                property: IProperty<RdTerminalTitle>) {
    property.set(RdTerminalTitle.fromTerminalTitle(terminalTitle))

    // Only remote changes are applied back, and only the user-defined part, so the local set above
    // does not echo into the widget.
    property.advise(lifetime) { title, source ->
      if (source == RdEventSource.Local) return@advise
      terminalTitle.change {
        this.userDefinedTitle = title.userDefinedTitle
      }
    }
    terminalTitle.addTitleListener(object : TerminalTitleListener {
      override fun onTitleChanged(terminalTitle: TerminalTitle) {
        val rdTitle = RdTerminalTitle.fromTerminalTitle(terminalTitle)
        // Updates are posted to the application thread via invokeLater; the listener is disposed
        // through a disposable nested in the lifetime.
        getApplication().invokeLater {
          property.set(rdTitle)
        }
      }
    }, lifetime.createNestedDisposable("backend terminal host"))
  }

  private fun syncTerminalSize(widget: ShellTerminalWidget, model: RdTerminalSession, lifetime: Lifetime) {
    // A client-origin session takes its size from the client; a host-origin session publishes the
    // host widget's size instead.
    if (model.origin == RdTerminalSessionOrigin.Client) {
      model.size.advise(lifetime) { clientSize, source ->
        if (source == RdEventSource.Local || clientSize.width == 0 || clientSize.height == 0) return@advise
        val width = if (clientSize.width > 0) clientSize.width else widget.terminal.terminalWidth
        val height = if (clientSize.height > 0) clientSize.height else widget.terminal.terminalHeight
        val clientTermSize = TermSize(width, height)
        // The emulator buffer and the tty are resized together so the shell's idea of the size
        // matches the screen.
        widget.terminal.resize(clientTermSize, RequestOrigin.User)
        widget.ttyConnector.resize(clientTermSize)
      }
    }
    else {
      // The current size is published first, then the resize listener is attached and later
      // removed when the lifetime ends.
      model.size.set(RdTerminalSize.fromTerminalSize(widget.terminal.size))
      val resizeListener = BackendTerminalHostSyncTerminalSizeResizeListenerClosure(model, this, widget)
      widget.terminal.addResizeListener(resizeListener)
      lifetime.onTermination {
        widget.terminal.removeResizeListener(resizeListener)
      }
    }
  }

  private fun syncTerminalScrolling(widget: ShellTerminalWidget, model: RdTerminalSession, id: String, lifetime: Lifetime) {
    val boundedRangeModel = widget.terminalPanel.verticalScrollModel
    val followMeManager = ClientFollowMeManager.getInstance(session)
    // The host scroll position is sent only while isFollowingHost returns true.
    val scrollListener = ChangeListener {
      if (followMeManager.isFollowingHost()) {
        model.scroll.set(boundedRangeModel.value)
      }
    }
    boundedRangeModel.addChangeListener(scrollListener)
    lifetime.onTermination { boundedRangeModel.removeChangeListener(scrollListener) }

    // Only remote values are handled, so the local set from the change listener above is not
    // processed again here.
    model.scroll.advise(lifetime) { clientScroll, origin ->
      if (origin != RdEventSource.Remote) return@advise

      if (followMeManager.isFollowedByHost()) {
        boundedRangeModel.value = clientScroll
      }

      // The client's scroll value is relayed to each non-local follower session that has a
      // terminal session with the same id.
      followMeManager.followerSessions.forEach { followerSession ->
        if (!followerSession.isLocal) {
          val followerTerminalSessionModel = getInstance(followerSession).terminalModel.sessions[id]
          if (followerTerminalSessionModel != null) {
            followerTerminalSessionModel.scroll.set(clientScroll)
          }
        }
      }
    }
  }

  class MyProtocolListener : SolutionExtListener<TerminalModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession,
                                  model: TerminalModel) {
      // view runs for every session present or later added during the lifetime; Host-origin
      // sessions are skipped here because the host side binds those itself.
      model.sessions.view(lifetime) { _, id, rSession ->
        if (rSession.origin == RdTerminalSessionOrigin.Host) return@view
        if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.FullAccess) return@view
        val widgets = TerminalToolWindowManager.getInstance(session.project).terminalWidgets
          .filter { ShellTerminalWidget.asShellJediTermWidget(it) != null }
        for (widget in widgets) {
          // A widget whose backend connector already carries this id is bound directly; if none
          // matches, a new widget is created for the id using the client's shell command.
          val connector = widget.ttyConnector as? BackendTtyConnector ?: continue
          if (connector.sessionId == id) {
            getInstance(session).bind(ShellTerminalWidget.asShellJediTermWidget(widget)!!, connector)
            return@view
          }
        }
        BackendTerminalManager.getInstance(session.project).createWidgetForSpecificId(id, null, rSession.shellCommand)
      }
    }
  }

  class MyRemoteClientListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      // Each client project session, once initialized, is connected to every existing terminal.
      BackendTerminalManager.getInstance(session.project).connectClientToAllTerminals(session)
    }
  }
}
