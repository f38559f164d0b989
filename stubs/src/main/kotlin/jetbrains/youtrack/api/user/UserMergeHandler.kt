// Stand-in for the host application's user merge extension point (jetbrains.youtrack.api.user).
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser

interface UserMergeHandler {
    val priority: Int

    fun userMerged(from: XdUser, into: XdUser)

    fun userDeleted(deleted: XdUser, successor: XdUser)
}
