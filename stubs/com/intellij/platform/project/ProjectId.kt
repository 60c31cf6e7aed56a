// Stand-in for the host IDE's project id, as RPC calls carry it.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val value: String)

fun Project.projectId(): ProjectId = ProjectId(name)

fun ProjectId.findProject(): Project = Project.openProjects.first { it.name == value }
