/*
 * Tests terminal sharing end to end on the host set up by TerminalTestBase. Each test joins remote
 * clients with join, opens /bin/sh terminals with openTerminal or through a client's Client-origin
 * session, and then checks that client's RdTerminalSession or the host widget. Access levels are
 * switched mid-test through each session's ClientPermissionManager. Shell output is asynchronous,
 * so it is awaited with eventually. Model changes are asserted right after the call that makes
 * them, so they must have propagated by the time that call returns.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.setFromClient
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.ProcessTtyConnector
import com.jediterm.terminal.RequestOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.codeWithMe.model.RdTerminalTitle
import com.jetbrains.codeWithMe.model.getTerminalModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TerminalSharingTest : TerminalTestBase() {
  /**
   * Switching the level mid-test shows that output and input follow the session's current level,
   * not the level it had when it joined.
   */
  private fun ClientProjectSession.access(level: TerminalAccessLevel) {
    ClientPermissionManager.getInstance(this).terminalAccess = level
  }

  /** Adds a Client-origin session under [id], as a client opens a terminal. */
  private fun ClientProjectSession.openClientTerminal(id: String) =
    RdTerminalSession(RdTerminalSessionOrigin.Client, listOf("/bin/sh")).also { getProtocolModel().getTerminalModel().sessions[id] = it }

  @Test
  fun `a host terminal is shared with every remote client present, unless its access is disabled`() {
    // Both clients join before the terminal opens, so the terminal must be pushed to clients
    // already present.
    val client = join()
    val disabled = join().apply { access(TerminalAccessLevel.Disabled) }
    val widget = openTerminal()
    // The id is the local client id, a '#', and a number, such as "<localId>#3".
    assertTrue(widget.sessionId.matches(Regex("${ClientId.localId.value}#\\d+")))
    val rSession = client.terminal(widget.sessionId)!!
    assertEquals(RdTerminalSessionOrigin.Host, rSession.origin)
    assertEquals(RdTerminalTitle(null, null, "Local"), rSession.title.value)
    // A Host-origin session starts with the widget terminal's size of 80 columns by 24 rows.
    assertEquals(RdTerminalSize(80, 24), rSession.size.value)
    // A client with Disabled access gets no session at all, not a session that receives no output.
    assertNull(disabled.terminal(widget.sessionId))
  }

  @Test
  fun `a client gets the initial state, then the output, in UTF-8, and nothing while disabled`() {
    val client = join()
    val widget = openTerminal()
    val rSession = client.terminal(widget.sessionId)!!
    // The test waits for the shell prompt so that initialState has something to carry once output
    // is connected.
    eventually { "#" in widget.screenRows().joinToString() }
    // The test subscribes before setting outputConnected, so output sent right after connecting is
    // not missed.
    val received = rSession.received()
    rSession.outputConnected.set(true)
    assertTrue("#" in rSession.initialState.value!!)
    client.access(TerminalAccessLevel.Disabled)
    // The quotes split the word in the typed command. Only the shell's printed output contains
    // "hidden", so the check at the end catches leaked output rather than the echoed keystrokes.
    widget.ttyConnector.write("echo hid''den\r")
    eventually { "hidden" in widget.screenRows().joinToString() }
    // Output produced while access was Disabled must not be delivered later, after FullAccess is
    // restored.
    client.access(TerminalAccessLevel.FullAccess)
    // é is two bytes in UTF-8, so this checks that the client decodes the output as UTF-8. The
    // trailing \r\n is the end of echo's line.
    widget.ttyConnector.write("echo 'h\u00e9llo'\r")
    eventually { "h\u00e9llo\r\n" in received }
    assertFalse("hidden" in received)
  }

  @Test
  fun `input reaches the shell with full access only, and tells the widget of enter and other keys`() {
    val client = join()
    val widget = openTerminal()
    val rSession = client.terminal(widget.sessionId)!!
    val received = rSession.received().also { rSession.outputConnected.set(true) }
    // The ReadOnly input is checked at the end. "no" must not appear in received, and the key
    // counts at 162 show it was not counted as a key press either; otherwise they would read 2 to
    // 1.
    client.access(TerminalAccessLevel.ReadOnly)
    rSession.type("echo no\r")
    client.access(TerminalAccessLevel.FullAccess)
    val activityBefore = UnattendedHostActivityTracker.getInstance().lastControllerActivity
    // The same quoting trick as before: only the shell's output contains "hi". One input event
    // without \r counts as one key press and no enter, whatever its length.
    rSession.type("echo h''i")
    assertEquals(1 to 0, widget.anyKeyPressedCount to widget.enterPressedCount)
    // A lone \r counts both as a key press and as an enter.
    rSession.type("\r")
    assertEquals(1 to 1, widget.anyKeyPressedCount to widget.enterPressedCount)
    // Full-access input must move the tracker's last controller activity.
    assertNotEquals(activityBefore, UnattendedHostActivityTracker.getInstance().lastControllerActivity)
    eventually { "hi\r\n" in received }
    assertFalse("no" in received)
  }

  @Test
  fun `the shell's exit closes the session, and only the controller's close ends the shell`() {
    val controller = join()
    val viewer = join(isController = false)
    val first = openTerminal()
    // The shell ending by itself must close the session for every client, including the
    // non-controller viewer.
    controller.terminal(first.sessionId)!!.type("exit\r")
    eventually { viewer.terminal(first.sessionId)!!.closed.value }

    val second = openTerminal()
    // A viewer's close is ignored. The 300 ms sleep gives an asynchronous close time to act before
    // the process is checked.
    viewer.terminal(second.sessionId)!!.closed.set(true)
    Thread.sleep(300)
    assertTrue(second.processTtyConnector!!.isConnected)
    // Only the controller's close disconnects the shell's process.
    controller.terminal(second.sessionId)!!.closed.set(true)
    eventually { !second.processTtyConnector!!.isConnected }
  }

  @Test
  fun `titles go both ways, and renaming the tab updates the focus`() {
    // The terminal opens before the client joins, so the client receives it when it joins.
    val widget = openTerminal()
    val client = join()
    val rSession = client.terminal(widget.sessionId)!!
    assertEquals("Local", rSession.title.value.defaultTitle)
    // setFromClient marks the change as coming from the client, so the host copies the
    // user-defined title into the widget.
    rSession.title.setFromClient(RdTerminalTitle("mine", null, "Local"))
    assertEquals("mine", widget.terminalTitle.userDefinedTitle)
    // The application title reaches the client and the client's "mine" is kept: all three title
    // parts are merged.
    widget.terminalTitle.change { applicationTitle = "vim" }
    eventually { rSession.title.value == RdTerminalTitle("mine", "vim", "Local") }
    val focus = UserFocusManager.getInstance(project)
    val updates = focus.focusUpdates
    // Renaming the tab's content must bump the focus update count by exactly one.
    TerminalToolWindowManager.getInstance(project).getContainer(widget)!!.content.displayName = "renamed"
    assertEquals(updates + 1, focus.focusUpdates)
  }

  @Test
  fun `the host's size reaches a Host-origin session, a client's size resizes a Client-origin terminal`() {
    val client = join()
    val hostWidget = openTerminal()
    // The host-side resize must reach the Host-origin session by the time resize returns.
    hostWidget.terminal.resize(TermSize(100, 30), RequestOrigin.User)
    assertEquals(RdTerminalSize(100, 30), client.terminal(hostWidget.sessionId)!!.size.value)

    val rSession = client.openClientTerminal("client-size")
    // A Client-origin session opened by a full-access client creates a widget, and it is the last
    // one in the list.
    val widget = TerminalToolWindowManager.getInstance(project).terminalWidgets.last() as ShellTerminalWidget
    // A size with 0 rows changes nothing, and the valid 120 columns are not applied either, so the
    // terminal stays 80 by 24.
    rSession.size.setFromClient(RdTerminalSize(120, 0))
    assertEquals(TermSize(80, 24), widget.terminal.size)
    // With -1 columns and 40 rows, the terminal keeps its 80 columns and takes 40 rows. The
    // process's tty gets the same 80 by 40.
    rSession.size.setFromClient(RdTerminalSize(-1, 40))
    assertEquals(TermSize(80, 40), widget.terminal.size)
    assertEquals(TermSize(80, 40), widget.processTtyConnector!!.size)
  }

  @Test
  fun `scrolling follows the host, moves the host and reaches non-local followers`() {
    val leader = join()
    val follower = join()
    val widget = openTerminal()
    val scrollModel = widget.terminalPanel.verticalScrollModel
    // The leader follows the host and is followed by it, and it lists the follower as its own
    // follower. The follower itself follows nobody.
    ClientFollowMeManager.getInstance(leader).apply {
      followingHost = true
      followedByHost = true
      followerSessions.add(follower)
    }
    // A host scroll of 7 reaches only the leader, which follows the host; the follower stays at 0.
    scrollModel.value = 7
    assertEquals(7, leader.terminal(widget.sessionId)!!.scroll.value)
    assertEquals(0, follower.terminal(widget.sessionId)!!.scroll.value)

    // The leader's client-side scroll of 9 moves the host's scroll model and is passed on to the
    // leader's follower.
    leader.terminal(widget.sessionId)!!.scroll.setFromClient(9)
    assertEquals(9, scrollModel.value)
    assertEquals(9, follower.terminal(widget.sessionId)!!.scroll.value)
  }

  @Test
  fun `a terminal that a client with full access opens is bound under its id once, or binds the existing one`() {
    val other = join()
    val client = join()
    val nextId = BackendTerminalManager.createSessionId().substringAfter('#').toInt() + 1
    // A ReadOnly client's open is refused. single() at 245 proves that no widget was made for
    // "refused".
    join().apply { access(TerminalAccessLevel.ReadOnly) }.openClientTerminal("refused")
    val rSession = client.openClientTerminal("client-1")
    val widget = TerminalToolWindowManager.getInstance(project).terminalWidgets.single()
    assertEquals("client-1", (widget as ShellTerminalWidget).sessionId)
    // The connector's name is the command carried by the session.
    assertEquals("/bin/sh", widget.processTtyConnector!!.name)
    // Other clients also see a Client-origin session, under the same id.
    assertNotNull(other.terminal("client-1"))
    assertNull(other.terminal("${ClientId.localId.value}#$nextId"))
    rSession.type("x")
    assertEquals(1, widget.anyKeyPressedCount)

    // This session is registered only through the protocol listener, not through the remote-client
    // listener.
    val late = ClientProjectSession(project)
    BackendTerminalHost.MyProtocolListener().extensionCreated(lifetimeDef.lifetime, late, late.getProtocolModel().getTerminalModel())
    // Reopening "client-1" binds the existing widget: the widget count stays 1, and "y" reaches it
    // as a second key press.
    late.openClientTerminal("client-1").type("y")
    assertEquals(1, TerminalToolWindowManager.getInstance(project).terminalWidgets.size)
    assertEquals(2, widget.anyKeyPressedCount)
  }

  @Test
  fun `a client that joins later gets every terminal bound once`() {
    val widget = openTerminal()
    val client = join()
    // The listener runs a second time for a session that join already initialized. Exactly one key
    // press per input shows the terminal is bound only once.
    BackendTerminalHost.MyRemoteClientListener().projectSessionInitialized(lifetimeDef.lifetime, client)
    client.terminal(widget.sessionId)!!.type("x")
    assertEquals(1, widget.anyKeyPressedCount)
  }

  @Test
  fun `write sends UTF-8 text to the client's output whatever the JVM's default charset`() {
    val rSession = RdTerminalSession(RdTerminalSessionOrigin.Host, null)
    val received = rSession.received()
    // write encodes as UTF-8 and received decodes as UTF-8, so é survives whatever the JVM's
    // default charset is.
    rSession.write("h\u00e9llo")
    assertEquals("h\u00e9llo", received.toString())
  }

  @Test
  fun `a read at an offset mirrors the characters it read`() {
    // printf prints "abc" with no newline. waitFor at 283 makes sure all three bytes are there
    // before the read.
    val process = ProcessBuilder("printf", "abc").start()
    val connector = BackendTtyConnector(project, ProcessTtyConnector(process, Charsets.UTF_8, listOf("printf")))
    val mirrored = ArrayList<Byte>()
    connector.output.advise(lifetimeDef.lifetime) { mirrored += it }
    process.waitFor()
    val buf = CharArray(8)
    // The read starts at offset 5 of an 8-char buffer, with room for 3 chars. The mirror must
    // carry exactly the 3 chars read, not the buffer's unused slots.
    val count = connector.read(buf, 5, 3)
    assertEquals("abc", String(buf, 5, count))
    assertEquals("abc", String(mirrored.toByteArray()))
  }
}
