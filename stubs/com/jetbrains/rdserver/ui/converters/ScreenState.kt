// Stand-in for the host's conversion of a terminal screen into its protocol model.
package com.jetbrains.rdserver.ui.converters

import org.jetbrains.plugins.terminal.ShellTerminalWidget

/** The screen's last rows, as a client shows them before the live output. */
fun ShellTerminalWidget.createScreenStateModel(): String = screenRows().joinToString("\n")
