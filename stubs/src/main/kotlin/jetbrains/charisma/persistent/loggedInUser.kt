// Stand-in for the host application's logged-in user (jetbrains.charisma.persistent): a thread-local the host (tests, the start, the temporary principal) sets; nobody logged in is the guest user.
package jetbrains.charisma.persistent

import jetbrains.charisma.plugins.GeneralUserProfile
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

class CurrentUser : ThreadLocal<Entity>() {
    val generalProfile: GeneralUserProfile
        get() = userProfileService.getGeneralUserProfile(xdLoggedInUser)
}

val currentUser = CurrentUser()

val loggedInUser: Entity
    get() = currentUser.get() ?: transactional {
        (XdUser.all().asSequence().firstOrNull { it.login == "guest" } ?: XdUser.new { login = "guest" }).entity
    }

val xdLoggedInUser: XdUser
    get() = loggedInUser.toXd()
