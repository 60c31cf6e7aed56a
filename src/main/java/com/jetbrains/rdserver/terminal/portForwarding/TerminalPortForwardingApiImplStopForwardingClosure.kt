/*
 * Stops forwarding one remote port by removing, from the client's manager, the first direct port
 * whose target number equals remotePort. An unmatched port is ignored.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import kotlinx.coroutines.CoroutineScope

internal class TerminalPortForwardingApiImplStopForwardingClosure(
  private val portForwardingManager: PerClientPortForwardingManager,
  private val remotePort: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // If several direct ports share the remote number, only the first one is removed.
    portForwardingManager.getPorts(PortDirectionType.DIRECT)
      .firstOrNull { portForwarding -> remotePort == portForwarding.targetPortNumber }
      ?.let { forwardedPort -> portForwardingManager.removePort(forwardedPort) }
  }
}
