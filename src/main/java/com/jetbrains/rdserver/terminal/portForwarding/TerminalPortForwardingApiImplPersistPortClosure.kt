/*
 * Finds the first direct forwarded port whose remote target number equals remotePort and persists
 * it through the project's port-forwarding persistent service. When no port matches, nothing
 * happens.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import kotlinx.coroutines.CoroutineScope

internal class TerminalPortForwardingApiImplPersistPortClosure(
  private val portForwardingManager: PerClientPortForwardingManager,
  private val project: Project,
  private val remotePort: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Only DIRECT ports are searched, and if several target the same remote port only the first is
    // persisted.
    portForwardingManager.getPorts(PortDirectionType.DIRECT)
      .firstOrNull { portForwarding -> remotePort == portForwarding.targetPortNumber }
      ?.let { forwardedPort -> PerProjectPortForwardingPersistentService.getInstance(project).persistPort(forwardedPort) }
  }
}
