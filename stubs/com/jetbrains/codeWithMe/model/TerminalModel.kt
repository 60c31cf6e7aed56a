// Stand-in for the host's protocol model of shared terminals: what a client sees of each terminal session.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class RdTerminalSessionOrigin { Host, Client }

data class RdTerminalTitle(val userDefinedTitle: String?, val applicationTitle: String?, val defaultTitle: String) {
  companion object
}

data class RdTerminalSize(val width: Int, val height: Int) {
  companion object
}

/** The port watching of one terminal's shell process. */
class SessionPortForwarding(val pid: Long, val label: String)

class RdTerminalSession(val origin: RdTerminalSessionOrigin, val shellCommand: List<String>?) {
  val title: IProperty<RdTerminalTitle> = Property(RdTerminalTitle(null, null, ""))
  val closed: IProperty<Boolean> = Property(false)
  val outputConnected: IProperty<Boolean> = Property(false)
  val initialState: IProperty<String?> = Property(null)
  val portForwardingSession: IProperty<SessionPortForwarding?> = Property(null)
  val size: IProperty<RdTerminalSize> = Property(RdTerminalSize(0, 0))
  val scroll: IProperty<Int> = Property(0)
  val input = Signal<List<Byte>>()
  val output = Signal<List<Byte>>()
}

class TerminalModel {
  val sessions = ViewableMap<String, RdTerminalSession>()
}

/** The protocol model of one client project session. */
class ProtocolModel {
  internal val terminalModel = TerminalModel()
}

fun ProtocolModel.getTerminalModel(): TerminalModel = terminalModel
