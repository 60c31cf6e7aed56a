// Stand-in for the host's reentrancy guard.
package com.jetbrains.rd.platform.util

private val heldLocks = ThreadLocal.withInitial { HashSet<Any>() }

/** Runs [block] unless this thread already runs a block under the same [lock]. */
fun noReenter(lock: Any, block: () -> Unit) {
  val held = heldLocks.get()
  if (!held.add(lock)) return
  try {
    block()
  }
  finally {
    held.remove(lock)
  }
}
