// Stand-in for the host application's logged-in user (jetbrains.charisma.persistent): a thread-local the host (tests, the start, the temporary principal) sets.
package jetbrains.charisma.persistent

import jetbrains.charisma.plugins.GeneralUserProfile
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.toXd

class CurrentUser : ThreadLocal<Entity>() {
    val generalProfile: GeneralUserProfile
        get() = userProfileService.getGeneralUserProfile(xdLoggedInUser)
}

val currentUser = CurrentUser()

val loggedInUser: Entity
    get() = currentUser.get() ?: throw IllegalStateException("No user is logged in on this thread")

val xdLoggedInUser: XdUser
    get() = loggedInUser.toXd()
