// Stand-in for the host IDE's application accessors.
package com.intellij.util

import com.intellij.openapi.application.Application

val application = Application()

@JvmName("currentApplication")
fun getApplication(): Application = application
