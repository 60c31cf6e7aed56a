// Stand-in for the host's watching of a shell process for ports to forward: it holds the session and a restartable delay.
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** Looks for the process's new ports once its delay has passed. */
class PortWatcher(private val delayNanos: Long) {
  @Volatile
  var nextCheckAt = System.nanoTime() + delayNanos
    private set

  fun resetDelay() {
    nextCheckAt = System.nanoTime() + delayNanos
  }
}

class SessionAndPortWatcher(val session: SessionPortForwarding, val watcher: PortWatcher)

object PortForwardingSessionUtils {
  /** The watcher of each live session. */
  val watchers = ConcurrentHashMap<SessionPortForwarding, PortWatcher>()

  fun setupPortForwardingSession(lifetime: Lifetime, appSession: ClientAppSession, pid: Long, label: String,
                                 forwardAutomatically: Boolean): SessionAndPortWatcher? {
    val result = SessionAndPortWatcher(SessionPortForwarding(pid, label), PortWatcher(1_000_000_000))
    watchers[result.session] = result.watcher
    lifetime.onTermination { watchers.remove(result.session) }
    return result
  }
}
