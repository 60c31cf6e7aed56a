// Stand-in for the terminal emulator library's size.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
