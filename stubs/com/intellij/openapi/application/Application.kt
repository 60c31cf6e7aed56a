// Stand-in for the host IDE's application: the event thread, its coroutine dispatcher, modality and the message bus.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Application {
  val messageBus = MessageBus()

  /**
   * The platform's invokeLater takes modality into account; this one posts straight to the AWT
   * event queue.
   */
  fun invokeLater(action: () -> Unit) = EventQueue.invokeLater(action)
}

private val eventThreadDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

val Dispatchers.UI: CoroutineDispatcher
  get() = eventThreadDispatcher

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext.Element = this
