// Stand-in for the host's tracker of the controlling client's activity.
package com.jetbrains.rdserver.unattendedHost.status

class UnattendedHostActivityTracker private constructor() {
  companion object {
    private val instance = UnattendedHostActivityTracker()

    fun getInstance(): UnattendedHostActivityTracker = instance
  }

  /** When the controller was last active, in System.nanoTime(), or null before any activity. */
  @Volatile
  var lastControllerActivity: Long? = null
    private set

  fun controllerActivity() {
    lastControllerActivity = System.nanoTime()
  }
}
