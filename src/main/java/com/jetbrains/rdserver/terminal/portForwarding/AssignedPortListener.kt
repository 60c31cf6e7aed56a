/*
 * Resumes a suspended coroutine with the forwarded port's local port number as soon as its server
 * socket state becomes Assigned, and ignores every other state change.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AssignedPortListener(
  private val disposable: Disposable,
  private val continuation: CancellableContinuation<Int>,
) : ForwardedPortListener {
  override fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) {
    if (newState is ServerSocketPortState.Assigned) {
      // Disposing the registration disposable before resuming removes this listener, so a later
      // Assigned state cannot resume the continuation a second time.
      Disposer.dispose(disposable)
      continuation.resume(newState.port)
    }
  }
}
