/*
 * Streams port-forwarding events for one client session into a producer channel. It first
 * subscribes to per-client port notifications on the message bus, then sends a PortAdded event for
 * every direct port that already exists. Each listener callback ignores other sessions and ports
 * the owner does not judge applicable. Callbacks use the non-suspending trySend, while the replay
 * uses the suspending send. Subscribing before the replay means a port added in between can be
 * reported twice rather than missed.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingEvent

/**
 * listens for port changes of the caller's session and sends existing ports to the channel
 */
internal class TerminalPortForwardingApiImplEventsClosure(
  private val connection: MessageBusConnection,
  private val callerSession: ClientAppSession,
  private val channel: ProducerScope<TerminalPortForwardingEvent>,
  private val owner: TerminalPortForwardingApiImpl,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    connection.subscribe(PerClientPortListener.TOPIC, object : PerClientPortListener {
      override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
        // Sessions are compared by identity, so only notifications carrying this exact session
        // object pass.
        if (session !== callerSession || !with(owner) { port.isApplicablePort() }) return
        channel.trySend(
          TerminalPortForwardingEvent.PortAdded(
            remotePort = port.targetPortNumber,
            localPort = port.counterpartPortNumber,
          )
        )
      }

      override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        if (session !== callerSession || !with(owner) { port.isApplicablePort() }) return
        channel.trySend(TerminalPortForwardingEvent.PortRemoved(port.targetPortNumber))
      }

      override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
        if (session !== callerSession || !with(owner) { port.isApplicablePort() }) return
        // Assigned reports the newly bound local port: remote 8080 assigned local 51234 yields
        // PortAdded(8080, 51234). Every other state is sent as removal of the remote port.
        if (newState is ServerSocketPortState.Assigned) {
          channel.trySend(
            TerminalPortForwardingEvent.PortAdded(
              remotePort = port.targetPortNumber,
              localPort = newState.port,
            )
          )
        }
        else {
          channel.trySend(TerminalPortForwardingEvent.PortRemoved(port.targetPortNumber))
        }
      }
    })
    // The replay covers only DIRECT ports and does not apply the isApplicablePort filter the
    // listener uses.
    for (port in PerClientPortForwardingManager.getInstance(callerSession).getPorts(PortDirectionType.DIRECT)) {
      channel.send(TerminalPortForwardingEvent.PortAdded(port.targetPortNumber, port.counterpartPortNumber))
    }
  }
}
