// Stand-in for the host's store of the remote ports that a project keeps forwarded.
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import java.util.concurrent.CopyOnWriteArraySet

class PerProjectPortForwardingPersistentService(project: Project) {
  companion object {
    fun getInstance(project: Project): PerProjectPortForwardingPersistentService =
      project.getService(PerProjectPortForwardingPersistentService::class.java)
  }

  val persistedRemotePorts = CopyOnWriteArraySet<Int>()

  /** Persists the manager's direct forward of [remotePort], if it has one. */
  fun persistAsMetadata(manager: PerClientPortForwardingManager, remotePort: Int) {
    manager.getPorts(PortDirectionType.DIRECT).filter { it.targetPortNumber == remotePort }.forEach(::persistPort)
  }

  fun persistPort(port: ForwardedPort) {
    persistedRemotePorts.add(port.targetPortNumber)
  }

  fun deletePersistedPort(port: ForwardedPort) {
    persistedRemotePorts.remove(port.targetPortNumber)
  }
}
