/*
 * Exposes the terminal activity tracker API over the platform RPC layer by registering its
 * descriptor together with a lambda that builds the implementation serving its calls.
 */
package com.jetbrains.rdserver.terminal.activity

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalActivityTrackerRemoteApi

internal class TerminalActivityRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<TerminalActivityTrackerRemoteApi>()) {
      TerminalActivityTrackerRemoteApiImpl()
    }
  }
}
