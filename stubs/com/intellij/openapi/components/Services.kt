// Stand-in for the host IDE's services: each is created once from its one-argument constructor and disposed with its holder.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

annotation class Service(vararg val value: Level) {
  enum class Level { PROJECT }
}

abstract class ComponentManager : Disposable {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      // Unlike the platform, which also accepts a no-argument constructor, this stub needs exactly
      // one constructor, taking this holder.
      serviceClass.constructors.single().newInstance(this).also { if (it is Disposable) Disposer.register(this, it) }
    })
  }

  override fun dispose() {}
}
