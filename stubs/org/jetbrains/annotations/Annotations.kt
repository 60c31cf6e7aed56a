// Stand-in for the maker's annotations.
package org.jetbrains.annotations

object ApiStatus {
  annotation class Internal

  annotation class ScheduledForRemoval
}

annotation class Nls
