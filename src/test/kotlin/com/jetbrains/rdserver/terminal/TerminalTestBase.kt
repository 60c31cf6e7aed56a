/*
 * Gives each test a fresh project with the module's terminal runner, plus helpers to join clients,
 * open /bin/sh terminals and reach a client's session by id. All client subscriptions hang on one
 * lifetime, and that lifetime is ended after each test before the project is disposed. eventually
 * polls for asynchronous shell effects.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.getTerminalModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.getProtocolModel
import example.joinRemoteClient
import example.openHostProject
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.AfterEach

/** The host's part, as the example plays it: a project with the module's runner, and clients that join. */
abstract class TerminalTestBase {
  /**
   * The time in the name gives each test's project a distinct name.
   */
  val project = openHostProject("test-${System.nanoTime()}")
  val lifetimeDef = LifetimeDefinition()

  @AfterEach
  fun closeProject() {
    // Terminating first stops the subscriptions before the project they watch is disposed.
    lifetimeDef.terminate()
    Disposer.dispose(project)
  }

  fun join(isController: Boolean = true): ClientProjectSession = joinRemoteClient(project, lifetimeDef.lifetime, isController)

  fun openTerminal(): ShellTerminalWidget = ShellTerminalWidget.asShellJediTermWidget(
    TerminalToolWindowManager.getInstance(project).createNewSession(null, null, listOf("/bin/sh"), true, false))!!

  val ShellTerminalWidget.sessionId: String
    get() = (ttyConnector as BackendTtyConnector).sessionId!!

  fun ClientProjectSession.terminal(id: String): RdTerminalSession? = getProtocolModel().getTerminalModel().sessions[id]

  /** What the client receives on the session's output, as UTF-8. */
  fun RdTerminalSession.received(): StringBuffer =
    StringBuffer().also { text -> output.advise(lifetimeDef.lifetime) { text.append(String(it.toByteArray(), Charsets.UTF_8)) } }

  /**
   * Sends the whole text as one input event of its UTF-8 bytes, so the widget counts it as one key
   * press.
   */
  fun RdTerminalSession.type(text: String) = input.fire(text.toByteArray().toList())
}

/**
 * Checks every 20 ms. After 10 seconds the check throws an IllegalStateException and fails the
 * test.
 */
fun eventually(condition: () -> Boolean) {
  val end = System.nanoTime() + 10_000_000_000
  while (!condition()) {
    check(System.nanoTime() < end) { "condition not met in 10 s" }
    Thread.sleep(20)
  }
}
