// Stand-in for the host's RPC API descriptor.
package fleet.rpc

import kotlin.reflect.KClass

data class RemoteApiDescriptor<T : Any>(val api: KClass<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
