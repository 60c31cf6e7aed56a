// Stand-in for the host terminal plug-in's RPC APIs that clients call.
package org.jetbrains.plugins.terminal.block.reworked.session.rpc

import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.flow.Flow

sealed class TerminalPortForwardingEvent {
  data class PortAdded(val remotePort: Int, val localPort: Int?) : TerminalPortForwardingEvent()

  data class PortRemoved(val remotePort: Int) : TerminalPortForwardingEvent()
}

interface TerminalPortForwardingApi {
  suspend fun events(): Flow<TerminalPortForwardingEvent>

  suspend fun forwardPort(remotePort: Int): Int?

  suspend fun stopForwarding(remotePort: Int)

  suspend fun persistPort(projectId: ProjectId, remotePort: Int)

  suspend fun deletePersistedPort(projectId: ProjectId, remotePort: Int)
}

interface TerminalActivityTrackerRemoteApi {
  suspend fun registerActivity()
}
