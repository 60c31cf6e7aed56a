// Stand-in for the host's per-client port forwarding: a forward listens on 127.0.0.1 and relays each connection to the remote port on 127.0.0.1.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

enum class PortType { TCP }

enum class PortDirectionType { DIRECT }

sealed class PortConfiguration {
  class PerClientTcpForwarding(val direction: PortDirectionType) : PortConfiguration() {
    @Volatile
    var serverSocketPortState: ServerSocketPortState = ServerSocketPortState.NotAssigned
  }
}

fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.PerClientTcpForwarding && configuration.direction == PortDirectionType.DIRECT

/** This stand-in forwards per client only. */
fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = false

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()

  class Error(val message: String) : PortForwardingResult()
}

fun interface ForwardedPortListener {
  fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState)
}

interface PerClientPortListener {
  companion object {
    val TOPIC = Topic<PerClientPortListener>("per-client ports")
  }

  fun portAdded(session: ClientAppSession, port: ForwardedPort)

  fun portRemoved(session: ClientAppSession, port: ForwardedPort)

  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

class ForwardedPort internal constructor(val targetPortNumber: Int, direction: PortDirectionType) {
  val configuration = PortConfiguration.PerClientTcpForwarding(direction)
  val counterpartPortNumber: Int?
    get() = (configuration.serverSocketPortState as? ServerSocketPortState.Assigned)?.port
  private val listeners = CopyOnWriteArrayList<ForwardedPortListener>()
  internal var serverSocket: ServerSocket? = null

  fun addPortListener(disposable: Disposable, listener: ForwardedPortListener) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }

  internal fun changeState(newState: ServerSocketPortState) {
    configuration.serverSocketPortState = newState
    listeners.forEach { it.stateChanged(this, newState) }
  }
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  companion object {
    private val managers = WeakHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      synchronized(managers) { managers.getOrPut(session) { PerClientPortForwardingManager(session) } }
  }

  private val ports = CopyOnWriteArrayList<ForwardedPort>()

  fun getPorts(direction: PortDirectionType): List<ForwardedPort> = ports.filter { it.configuration.direction == direction }

  /** Adds the forward at once; its local port is assigned later, on the event thread. */
  fun tryForwardPort(remotePort: Int, type: PortType, direction: PortDirectionType): PortForwardingResult {
    if (remotePort !in 1..65535) return PortForwardingResult.Error("port $remotePort is out of range")
    if (ports.any { it.targetPortNumber == remotePort }) return PortForwardingResult.Error("port $remotePort is already forwarded")
    val port = ForwardedPort(remotePort, direction)
    ports.add(port)
    publish { it.portAdded(session, port) }
    application.invokeLater { listen(port) }
    return PortForwardingResult.Success(port)
  }

  fun removePort(port: ForwardedPort) {
    if (!ports.remove(port)) return
    port.serverSocket?.close()
    publish { it.portRemoved(session, port) }
  }

  fun stopForwarding(remotePort: Int) {
    ports.find { it.targetPortNumber == remotePort }?.let(::removePort)
  }

  private fun publish(event: (PerClientPortListener) -> Unit) = application.messageBus.publish(PerClientPortListener.TOPIC, event)

  private fun listen(port: ForwardedPort) {
    if (port !in ports) return
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    port.serverSocket = server
    val state = ServerSocketPortState.Assigned(server.localPort)
    port.changeState(state)
    publish { it.stateChanged(session, port, state) }
    thread(isDaemon = true, name = "forward ${port.targetPortNumber}") {
      while (true) {
        val client = try { server.accept() } catch (_: IOException) { return@thread }
        try {
          val target = Socket(InetAddress.getLoopbackAddress(), port.targetPortNumber)
          pump(client, target)
          pump(target, client)
        }
        catch (_: IOException) {
          client.close()
        }
      }
    }
  }

  /** Copies one direction; the second direction to end closes both sockets. */
  private fun pump(from: Socket, to: Socket) = thread(isDaemon = true) {
    try {
      from.getInputStream().copyTo(to.getOutputStream())
      to.shutdownOutput()
    }
    catch (_: IOException) {
    }
    finally {
      if (from.isOutputShutdown || to.isClosed) {
        from.close()
        to.close()
      }
    }
  }
}
