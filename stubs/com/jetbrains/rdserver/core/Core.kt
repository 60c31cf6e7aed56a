// Stand-in for the host's remote-development server core: client session listeners and each session's protocol model.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.ProtocolModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface RemoteClientSessionListener {
  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession)
}

fun ClientProjectSession.getProtocolModel(): ProtocolModel = protocolModel
