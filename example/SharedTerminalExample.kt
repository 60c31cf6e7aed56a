// Plays the host program's part, and no more, so that a person can use a shared terminal from the
// console: the host opens a terminal, one remote controller client joins, and this console acts as
// that client through its session's terminal model.
package example

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.getTerminalModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.terminal.BackendTerminalHost
import com.jetbrains.rdserver.terminal.BackendTerminalRunner
import com.jetbrains.rdserver.terminal.BackendTtyConnector
import com.jetbrains.rdserver.terminal.encode
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** Opens a project whose terminal runner is the module's, as the host does. */
fun openHostProject(name: String): Project = Project(name).also {
  TerminalToolWindowManager.getInstance(it).terminalRunner = BackendTerminalRunner(it)
}

/** A remote client joins: the host calls the module's listeners for its session. */
fun joinRemoteClient(project: Project, lifetime: Lifetime, isController: Boolean = true): ClientProjectSession {
  val session = ClientProjectSession(project, isController = isController)
  BackendTerminalHost.MyRemoteClientListener().projectSessionInitialized(lifetime, session)
  BackendTerminalHost.MyProtocolListener().extensionCreated(lifetime, session, session.getProtocolModel().getTerminalModel())
  return session
}

fun main() {
  val project = openHostProject("example")
  // The cast below expects this widget's connector to be a BackendTtyConnector, which the runner
  // set in openHostProject provides for this project.
  val widget = TerminalToolWindowManager.getInstance(project).createNewSession(null, null, null, true, false)
  val shellEnded = CountDownLatch(1)
  (widget.ttyConnector as BackendTtyConnector).lifetime.onTermination { shellEnded.countDown() }
  val lifetime = LifetimeDefinition().lifetime
  val client = joinRemoteClient(project, lifetime)
  // Starts at startup, so if no output ever arrives, the quiet-time wait before closing is
  // measured from then.
  val lastOutput = AtomicLong(System.nanoTime())
  client.getProtocolModel().getTerminalModel().sessions.view(lifetime) { _, _, terminal ->
    terminal.initialState.advise(lifetime) { state -> if (!state.isNullOrBlank()) println(state) }
    terminal.output.advise(lifetime) {
      lastOutput.set(System.nanoTime())
      System.out.write(it.toByteArray())
      System.out.flush()
    }
    // The handlers above are registered before this is set, so output sent once the client
    // connects reaches them.
    terminal.outputConnected.set(true)
    // A daemon thread, so a console that never closes standard input does not keep the JVM running
    // after the shell ends.
    thread(isDaemon = true) {
      // Each console line is sent with a carriage return, which the shell treats as Enter.
      System.`in`.bufferedReader().lineSequence().forEach { terminal.input.fire("$it\r".encode()) }
      // the shell answers the last line before the client closes it
      while (System.nanoTime() - lastOutput.get() < 1_000_000_000) Thread.sleep(100)
      terminal.closed.set(true)
    }
  }
  // main returns only when the shell's connector lifetime terminates; the client lifetime is never
  // terminated here.
  shellEnded.await()
}
