/*
 * Registers the terminal port-forwarding remote API by binding its descriptor to a factory that
 * builds a TerminalPortForwardingApiImpl.
 */
package com.jetbrains.rdserver.terminal.portForwarding

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi

internal class TerminalPortForwardingApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<TerminalPortForwardingApi>()) { TerminalPortForwardingApiImpl() }
  }
}
