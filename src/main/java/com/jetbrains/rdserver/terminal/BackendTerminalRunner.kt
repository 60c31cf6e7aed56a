/*
 * Runs local shells for remote clients: every connector it creates is wrapped in a
 * BackendTtyConnector, and every widget is bound with a generated session id.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.platform.util.noReenter
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner
import org.jetbrains.plugins.terminal.ShellStartupOptions

open class BackendTerminalRunner(project: Project) : LocalTerminalDirectRunner(project) {
  override fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget {
    val widget = super.createShellTerminalWidget(parent, startupOptions)
    val backendTerminalManager = BackendTerminalManager.getInstance(project)
    // Uses the same noReenter key as BackendTerminalManager.createWidgetForSpecificId, which binds
    // the widget itself under its own id.
    noReenter(backendTerminalManager.terminalCreationInProcess) {
      BackendTerminalManager.bindTerminal(project, widget)
    }
    return widget
  }

  override fun createTtyConnector(startupOptions: ShellStartupOptions): TtyConnector {
    val connector = super.createTtyConnector(startupOptions)
    // bindTerminal and connectClientToAllTerminals cast to this wrapper, so an unwrapped connector
    // would stay unbound.
    return BackendTtyConnector(project, connector)
  }
}
