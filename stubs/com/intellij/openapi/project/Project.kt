// Stand-in for the host IDE's project: a name, its services, and the list of open projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String) : ComponentManager() {
  companion object {
    val openProjects = CopyOnWriteArrayList<Project>()
  }

  init {
    openProjects.add(this)
  }

  override fun dispose() {
    openProjects.remove(this)
  }
}
