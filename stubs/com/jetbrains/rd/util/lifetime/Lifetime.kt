// Stand-in for the rd library's lifetimes: a lifetime ends once, running its termination actions latest first.
package com.jetbrains.rd.util.lifetime

class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (isAlive) {
        actions.add(action)
        return
      }
    }
    action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { onTermination(it::terminate) }

  internal fun terminate() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList().also { actions.clear() }
    }
    toRun.asReversed().forEach { it() }
  }
}

class LifetimeDefinition {
  val lifetime = Lifetime()

  fun terminate() = lifetime.terminate()
}

val Lifetime.isNotAlive: Boolean
  get() = !isAlive

/** A lifetime that ends when either one ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { other.onTermination(it::terminate) }.lifetime
