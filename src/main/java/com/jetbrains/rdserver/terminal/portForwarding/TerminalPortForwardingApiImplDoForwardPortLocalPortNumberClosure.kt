/*
 * Suspends until a forwarded port has a local port number and returns it. An already assigned
 * number is returned at once; otherwise the continuation and a fresh disposable are handed to a
 * port listener that resumes it later.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Resumes with the local port number of [port], waiting for it to be assigned if it isn't yet.
 */
internal class TerminalPortForwardingApiImplDoForwardPortLocalPortNumberClosure(
  private val port: ForwardedPort,
) : suspend (CoroutineScope) -> Int {
  override suspend fun invoke(scope: CoroutineScope): Int = suspendCancellableCoroutine { cancellableContinuation ->
    val assignedLocalPort = port.assignedLocalPort()
    // Fast path: no listener or disposable is created when the number is already known.
    if (assignedLocalPort != null) {
      cancellableContinuation.resume(assignedLocalPort)
    }
    else {
      // The disposable scopes the listener registration and is also given to the cancellation
      // handler, so a cancelled caller does not leave the registration behind.
      val disposable = Disposer.newDisposable()
      cancellableContinuation.invokeOnCancellation(DisposeOnCancellation(disposable))
      port.addPortListener(disposable, AssignedPortListener(disposable, cancellableContinuation))
    }
  }
}
