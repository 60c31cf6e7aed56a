// Stand-in for the rd library's reactive values: signals, properties and a viewable map.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<Pair<Lifetime, (T) -> Unit>>()

  fun fire(value: T) = handlers.forEach { (lifetime, handler) -> if (lifetime.isAlive) handler(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    val entry = lifetime to handler
    handlers.add(entry)
    lifetime.onTermination { handlers.remove(entry) }
  }
}

fun Signal<Unit>.fire() = fire(Unit)

interface IProperty<T> : ISource<T> {
  var value: T

  fun set(value: T)
}

/** Calls its handlers at once with the current value, then on each change. */
class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()

  override var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  override fun set(value: T) {
    this.value = value
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(value)
    changes.advise(lifetime, handler)
  }
}

/** Runs [handler] for each period the value is true, with a lifetime that ends when it turns false. */
fun IProperty<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  var period: LifetimeDefinition? = null
  advise(lifetime) {
    period?.terminate()
    period = null
    if (it) {
      val definition = lifetime.createNested()
      period = definition
      handler(definition.lifetime)
    }
  }
}

class ViewableMap<K : Any, V : Any> {
  private val map = Collections.synchronizedMap(LinkedHashMap<K, V>())
  private val changes = Signal<Pair<K, V>>()

  operator fun get(key: K): V? = map[key]

  /**
   * Setting an equal value again still fires here; rd's ViewableMap fires nothing then.
   */
  operator fun set(key: K, value: V) {
    map[key] = value
    changes.fire(key to value)
  }

  /** Calls [handler] for present and later entries, each with a lifetime that ends when the entry is replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entries = HashMap<K, LifetimeDefinition>()
    fun put(key: K, value: V) {
      entries.remove(key)?.terminate()
      val definition = lifetime.createNested()
      entries[key] = definition
      handler(definition.lifetime, key, value)
    }
    val present = synchronized(map) { map.toList() }
    changes.advise(lifetime) { (key, value) -> put(key, value) }
    present.forEach { (key, value) -> put(key, value) }
  }
}
