// Stand-in for the host's RPC registration: a provider hands each API's implementation to the host's sink.
package com.intellij.platform.rpc.backend

import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }
}
