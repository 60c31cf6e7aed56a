// Stand-in for the host IDE's client id.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")
  }
}
