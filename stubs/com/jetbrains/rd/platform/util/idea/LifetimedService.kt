// Stand-in for the host's service base whose lifetime ends when the service is disposed.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
  private val serviceLifetimeDefinition = LifetimeDefinition()
  val serviceLifetime = serviceLifetimeDefinition.lifetime

  override fun dispose() = serviceLifetimeDefinition.terminate()
}
