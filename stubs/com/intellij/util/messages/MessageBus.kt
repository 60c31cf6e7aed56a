// Stand-in for the host IDE's message bus: connections subscribe listeners to topics, the host publishes to them.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val name: String)

class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  /**
   * Runs the topic's listeners directly, whatever connection they are on; the platform's bus has
   * no such method and publishes through syncPublisher(topic).
   */
  fun <L : Any> publish(topic: Topic<L>, event: (L) -> Unit) {
    connections.forEach { connection -> connection.listeners(topic).forEach(event) }
  }

  internal fun disconnect(connection: MessageBusConnection) = connections.remove(connection)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, listener: L) = subscriptions.add(topic to listener)

  @Suppress("UNCHECKED_CAST")
  internal fun <L : Any> listeners(topic: Topic<L>): List<L> = subscriptions.filter { it.first === topic }.map { it.second as L }

  fun disconnect() {
    bus.disconnect(this)
  }
}
