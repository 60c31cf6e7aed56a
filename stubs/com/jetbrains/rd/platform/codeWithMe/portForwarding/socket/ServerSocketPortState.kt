// Stand-in for the host's state of a forward's local server socket.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  object NotAssigned : ServerSocketPortState()

  data class Assigned(val port: Int) : ServerSocketPortState()
}
