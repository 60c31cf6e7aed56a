/*
 * Cancellation handler that disposes the given Disposable whatever the cause, including a null
 * one.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

internal class DisposeOnCancellation(private val disposable: Disposable) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    Disposer.dispose(disposable)
  }
}
