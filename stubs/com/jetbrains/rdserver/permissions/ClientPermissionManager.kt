// Stand-in for the host's per-client permissions.
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel

class ClientPermissionManager(session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }

  @Volatile
  var terminalAccess = TerminalAccessLevel.FullAccess
}
