// Stand-in for the host's hook that hands a client session's protocol model extension to listeners.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface SolutionExtListener<T> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)
}
