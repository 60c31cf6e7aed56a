// Stand-in for the host IDE's client sessions: the registered sessions of each project and the session of the current call.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ProtocolModel
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { LOCAL, REMOTE }

class ClientAppSession

class ClientProjectSession(
  val project: Project,
  val appSession: ClientAppSession = ClientAppSession(),
  val isController: Boolean = false,
  val isLocal: Boolean = false,
) : ComponentManager() {
  val protocolModel = ProtocolModel()

  init {
    ClientSessionsUtil.sessions.add(this)
  }

  override fun dispose() {
    ClientSessionsUtil.sessions.remove(this)
  }
}

object ClientSessionsUtil {
  internal val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  /** The app session on whose behalf the host runs the current call; the host sets it around each RPC call. */
  @Volatile
  var currentSession: ClientAppSession? = null

  fun getCurrentSession(app: com.intellij.openapi.application.Application): ClientAppSession =
    currentSession ?: error("No client session for the current call in $app")

  fun forEachSession(project: Project, kind: ClientKind, action: (ClientProjectSession) -> Unit) {
    sessions.filter { it.project == project && (if (it.isLocal) ClientKind.LOCAL else ClientKind.REMOTE) == kind }.forEach(action)
  }
}
