/*
 * Serves remote terminal activity reports by recording controller activity on the unattended
 * host's activity tracker.
 */
package com.jetbrains.rdserver.terminal.activity

import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalActivityTrackerRemoteApi

internal class TerminalActivityTrackerRemoteApiImpl : TerminalActivityTrackerRemoteApi {
  override suspend fun registerActivity() {
    // Each registered call counts as controller activity.
    UnattendedHostActivityTracker.getInstance().controllerActivity()
  }
}
