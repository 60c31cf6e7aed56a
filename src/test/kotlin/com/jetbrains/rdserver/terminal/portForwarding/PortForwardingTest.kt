/*
 * Tests the port forwarding and activity RPC APIs, and the port watching attached to terminal
 * sessions. Each test instance joins a client and makes it the current session, so API calls act
 * on that client's behalf. serve pulls an API's implementation out of its provider the way the
 * host registers it. Terminal tests inspect the port-forwarding session published on the client's
 * RdTerminalSession and its watcher. API tests switch currentSession to show that forwards and
 * events belong to the calling client.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jediterm.terminal.ProcessTtyConnector
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.terminal.BackendTerminalManager
import com.jetbrains.rdserver.terminal.BackendTtyConnector
import com.jetbrains.rdserver.terminal.TerminalTestBase
import com.jetbrains.rdserver.terminal.activity.TerminalActivityRemoteApiProvider
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import fleet.rpc.RemoteApiDescriptor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalActivityTrackerRemoteApi
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingEvent.PortAdded
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingEvent.PortRemoved
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class PortForwardingTest : TerminalTestBase() {
  private val client = join()

  /**
   * API calls find their caller through currentSession, so it has to be set before any call.
   */
  init {
    ClientSessionsUtil.currentSession = client.appSession
  }

  /** The implementation that [provider] hands to the host's sink. */
  private inline fun <reified T : Any> serve(provider: RemoteApiProvider): T {
    // If the provider offers no API of type T, served stays null and the cast at 389 throws.
    var served: Any? = null
    with(provider) {
      object : RemoteApiProvider.Sink {
        override fun <A : Any> remoteApi(descriptor: RemoteApiDescriptor<A>, implementation: () -> A) {
          if (descriptor.api == T::class) served = implementation()
        }
      }.remoteApis()
    }
    return served as T
  }

  /**
   * JUnit makes a new instance for each test, so each test gets its own implementation and client.
   */
  private val api = serve<TerminalPortForwardingApi>(TerminalPortForwardingApiProvider())

  @Test
  fun `a terminal's shell is watched for ports, its delay reset by each output line`() {
    val widget = openTerminal()
    val connector = widget.ttyConnector as BackendTtyConnector
    val session = client.terminal(connector.sessionId!!)!!.portForwardingSession.value!!
    assertEquals(widget.processTtyConnector!!.process.pid() to "terminalToolWindowPort", session.pid to session.label)
    val watcher = PortForwardingSessionUtils.watchers[session]!!
    // Output without a newline leaves the next check time as it is. Only a complete line
    // reschedules it.
    val nextCheck = watcher.nextCheckAt
    connector.output.fire("no line".toByteArray().toList())
    assertEquals(nextCheck, watcher.nextCheckAt)
    connector.output.fire("line\n".toByteArray().toList())
    assertNotEquals(nextCheck, watcher.nextCheckAt)
  }

  @Test
  fun `a shell process that gives no pid gets no port watching`() {
    val cat = ProcessBuilder("cat").start()
    // Process.pid() is not overridden, and its default throws UnsupportedOperationException, so
    // this shell gives no pid.
    val noPid = object : Process() {
      override fun getOutputStream() = cat.outputStream
      override fun getInputStream() = cat.inputStream
      override fun getErrorStream() = cat.errorStream
      override fun waitFor() = cat.waitFor()
      override fun exitValue() = cat.exitValue()
      override fun destroy() = cat.destroy()
    }
    // The widget is connected and bound by hand, because the runner would start its own process.
    val widget = ShellTerminalWidget(project, project)
    val connector = BackendTtyConnector(project, ProcessTtyConnector(noPid, Charsets.UTF_8, listOf("cat")))
    widget.connect(connector)
    BackendTerminalManager.bindTerminal(project, widget)
    assertNull(client.terminal(connector.sessionId!!)!!.portForwardingSession.value)
  }

  @Test
  fun `a forwarded port relays to the remote port, and a refused forward gives null`() = runBlocking {
    // Port 0 picks a free port, and the socket listens on loopback only.
    val remote = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    // The remote side answers its first byte plus one, so 41 sent through the forward must come
    // back as 42.
    thread(isDaemon = true) { remote.accept().use { it.getOutputStream().write(it.getInputStream().read() + 1) } }
    val local = api.forwardPort(remote.localPort)!!
    Socket(InetAddress.getLoopbackAddress(), local).use {
      it.getOutputStream().write(41)
      assertEquals(42, it.getInputStream().read())
    }
    // A second forward of a port that is already forwarded gives null, and so does port 0.
    assertNull(api.forwardPort(remote.localPort))
    assertNull(api.forwardPort(0))
  }

  @Test
  fun `events send the caller's ports, then its own changes only`() = runBlocking {
    // This port is forwarded before subscribing, so the first event replays it with its local
    // port.
    val existing = api.forwardPort(20001)
    val events = Channel<Any>(Channel.UNLIMITED)
    val collector = launch { api.events().collect { events.send(it) } }
    assertEquals(PortAdded(20001, existing), events.receive())
    // Another client's forward of 20002 must give this collector no event: the next event received
    // is for 20003.
    ClientSessionsUtil.currentSession = join().appSession
    api.forwardPort(20002)
    ClientSessionsUtil.currentSession = client.appSession
    val local = api.forwardPort(20003)
    // The test expects two events for 20003: first with a null local port, then with the local
    // port that was assigned.
    assertEquals(PortAdded(20003, null), events.receive())
    assertEquals(PortAdded(20003, local), events.receive())
    api.stopForwarding(20003)
    assertEquals(PortRemoved(20003), events.receive())
    collector.cancel()
  }

  @Test
  fun `the caller's forward is persisted for the project, and deleted only when it matches`() = runBlocking {
    // The set is read once, before the calls, and checked afterwards, so the service must change
    // this same set in place.
    val persisted = PerProjectPortForwardingPersistentService.getInstance(project).persistedRemotePorts
    api.forwardPort(20004)
    api.persistPort(project.projectId(), 20004)
    // Deleting 20005 matches no persisted port, so 20004 stays.
    api.deletePersistedPort(project.projectId(), 20005)
    assertEquals(setOf(20004), persisted)
    api.deletePersistedPort(project.projectId(), 20004)
    assertEquals(emptySet<Int>(), persisted)
  }

  @Test
  fun `registering activity records controller activity`() = runBlocking {
    val before = UnattendedHostActivityTracker.getInstance().lastControllerActivity
    serve<TerminalActivityTrackerRemoteApi>(TerminalActivityRemoteApiProvider()).registerActivity()
    assertNotEquals(before, UnattendedHostActivityTracker.getInstance().lastControllerActivity)
  }
}
