// Stand-in for the host's follow-me manager: who follows whom, per client session.
package com.intellij.cwm.plugin.following

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.CopyOnWriteArrayList

class ClientFollowMeManager(session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientProjectSession): ClientFollowMeManager = session.getService(ClientFollowMeManager::class.java)
  }

  var followingHost = false
  var followedByHost = false
  val followerSessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun isFollowingHost(): Boolean = followingHost

  fun isFollowedByHost(): Boolean = followedByHost
}
