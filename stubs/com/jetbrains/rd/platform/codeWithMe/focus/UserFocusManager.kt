// Stand-in for the host's focus tracking: counts how often the project's current focus was updated.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.project.Project

class UserFocusManager(project: Project) {
  companion object {
    fun getInstance(project: Project): UserFocusManager = project.getService(UserFocusManager::class.java)
  }

  @Volatile
  var focusUpdates = 0
    private set

  fun updateCurrentFocus() {
    focusUpdates++
  }
}
