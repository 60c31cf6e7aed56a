// Stand-in for the host IDE's disposer: a tree of disposables, children disposed (latest first) with their parent, each once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = HashSet<Disposable>()

  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  /**
   * An already disposed parent is accepted here, where the platform's Disposer throws.
   */
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  fun dispose(disposable: Disposable) {
    val own = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    own.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
