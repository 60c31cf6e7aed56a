/*
 * Serves terminal port-forwarding requests by delegating to the calling client session's
 * PerClientPortForwardingManager and to the per-project persistence service. Each public method
 * runs its manager or persistence work on the UI dispatcher with any modality, so it proceeds even
 * while a modal dialog is open. Forwarding returns a local port at once if one is already
 * assigned; otherwise it suspends on a port listener for up to five seconds. The event stream
 * keeps a message bus connection open until its collector stops.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.UI
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingEvent
import kotlin.time.Duration.Companion.seconds

internal class TerminalPortForwardingApiImpl : TerminalPortForwardingApi {
  companion object {
    private val LOG: Logger = logger<TerminalPortForwardingApiImpl>()
  }

  override suspend fun events(): Flow<TerminalPortForwardingEvent> {
    return channelFlow {
      // Resolved in the collecting coroutine before the switch to the UI dispatcher.
      val callerSession = ClientSessionsUtil.getCurrentSession(application)
      val connection = application.messageBus.connect()

      // Do it on EDT
      withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
        // The closure receives the bus connection, the caller's session, the flow's producer scope
        // and this API, and is run with the UI coroutine scope.
        TerminalPortForwardingApiImplEventsClosure(connection, callerSession, this@channelFlow, this@TerminalPortForwardingApiImpl)(this)
      }

      // Suspends until the collector cancels or the channel closes, then disconnects so the flow's
      // bus subscriptions end with it.
      awaitClose {
        connection.disconnect()
      }
    }
  }
  
  override suspend fun forwardPort(remotePort: Int): Int? {
    return withContext(Dispatchers.UI + ModalityState.any().asContextElement()) { 
      doForwardPort(remotePort)
    }
  }
  
  private suspend fun doForwardPort(remotePort: Int): Int? {
    val session = ClientSessionsUtil.getCurrentSession(application)
    val manager = PerClientPortForwardingManager.getInstance(session)
    // Requests direct TCP forwarding of remotePort; an Error is logged and yields null, while a
    // Success gives a port whose local socket may still have no number.
    val port = when (val result = manager.tryForwardPort(remotePort, PortType.TCP, PortDirectionType.DIRECT)) {
      is PortForwardingResult.Success -> result.port
      is PortForwardingResult.Error -> {
        LOG.error("Failed to forward remote port $remotePort: ${result.message}")
        return null
      }
    }
    
    // Fast path: the socket is already Assigned, so no listener or timeout is needed.
    port.assignedLocalPort()?.let { return it }
    
    // Wait until the local server socket gets a port assigned
    return withTimeoutOrNull(5.seconds) {
      // AssignedPortListener resumes this with the local port; cancellation, including the
      // timeout, disposes the registration and so drops the listener.
      suspendCancellableCoroutine<Int> { continuation ->
        val disposable = Disposer.newDisposable()
        continuation.invokeOnCancellation(DisposeOnCancellation(disposable))
        port.addPortListener(disposable, AssignedPortListener(disposable, continuation))
      }
    } ?: run {
      LOG.error("Failed to forward remote port $remotePort: timeout")
      null
    }
  }

  /**
   * Session and manager are looked up in the caller's context before switching to the UI
   * dispatcher.
   */
  override suspend fun stopForwarding(remotePort: Int) {
    val session = ClientSessionsUtil.getCurrentSession(application)
    val manager = PerClientPortForwardingManager.getInstance(session)
    withContext(Dispatchers.UI + ModalityState.any().asContextElement()) { 
      manager.stopForwarding(remotePort)
    }
  }

  override suspend fun persistPort(projectId: ProjectId, remotePort: Int) {
    val project = projectId.findProject()
    // As in stopForwarding, the manager belongs to the calling client's session.
    val manager = PerClientPortForwardingManager.getInstance(ClientSessionsUtil.getCurrentSession(application))
    withContext(Dispatchers.UI + ModalityState.any().asContextElement()) { 
      PerProjectPortForwardingPersistentService.getInstance(project).persistAsMetadata(manager, remotePort)
    }
  }

  override suspend fun deletePersistedPort(projectId: ProjectId, remotePort: Int) {
    val project = projectId.findProject()
    val manager = PerClientPortForwardingManager.getInstance(ClientSessionsUtil.getCurrentSession(application))
    withContext(Dispatchers.UI + ModalityState.any().asContextElement()) { 
      // Only DIRECT ports are searched; the first one targeting remotePort is deleted, and a
      // missing match does nothing.
      val port = manager.getPorts(PortDirectionType.DIRECT).find { it.targetPortNumber == remotePort }
      if (port != null) {
        PerProjectPortForwardingPersistentService.getInstance(project).deletePersistedPort(port) 
      }
    }
  }

  /**
   * True when the configuration is either per-client direct or global forwarding.
   */
  internal fun ForwardedPort.isApplicablePort(): Boolean {
    return isPerClientDirectForwardedPort(configuration) || isGlobalForwardedPort(configuration)
  }
}

/**
 * Returns the local port only for per-client TCP forwarding whose socket is Assigned; a pending
 * socket or any other configuration type gives null.
 */
internal fun ForwardedPort.assignedLocalPort(): Int? {
  // Copied into a local val so the type check below smart-casts it.
  val configuration = configuration
  if (configuration !is PortConfiguration.PerClientTcpForwarding) return null
  return (configuration.serverSocketPortState as? ServerSocketPortState.Assigned)?.port
}
