// Stand-in for the host's terminal permission levels.
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class TerminalAccessLevel { Disabled, ReadOnly, FullAccess }
