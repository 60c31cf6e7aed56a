// Stand-in for the host IDE's disposable interface.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
