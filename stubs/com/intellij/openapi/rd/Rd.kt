// Stand-in for the host IDE's bridges between rd lifetimes, disposables and change sources.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource

/**
 * This stub drops name, which the platform gives the disposable as its debug name.
 */
fun Lifetime.createNestedDisposable(name: String): Disposable =
  Disposer.newDisposable().also { onTermination { Disposer.dispose(it) } }

fun Project.defineNestedLifetime(): LifetimeDefinition =
  LifetimeDefinition().also { Disposer.register(this) { it.terminate() } }

enum class RdEventSource { Local, Remote }

private val clientChange = ThreadLocal<ISource<*>?>()

/** Sets [value] as the client side does: this property's handlers see the change as [RdEventSource.Remote]. */
fun <T> IProperty<T>.setFromClient(value: T) {
  val previous = clientChange.get()
  clientChange.set(this)
  try {
    set(value)
  }
  finally {
    clientChange.set(previous)
  }
}

/** Like [ISource.advise], telling the handler where the change came from; the first call is [RdEventSource.Local]. */
fun <T> ISource<T>.advise(lifetime: Lifetime, handler: (T, RdEventSource) -> Unit) {
  var initial = true
  advise(lifetime) { handler(it, if (!initial && clientChange.get() === this) RdEventSource.Remote else RdEventSource.Local) }
  initial = false
}
