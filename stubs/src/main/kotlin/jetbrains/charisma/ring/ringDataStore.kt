// Stand-in for the host application's hub user data (jetbrains.charisma.ring): without a hub a user's id is its store id.
package jetbrains.charisma.ring

import jetbrains.youtrack.core.persistent.user.XdUser

class RingDataStore {
    fun getUserRingId(user: XdUser): String = user.entity.id.toString()
}

val ringDataStore = RingDataStore()
