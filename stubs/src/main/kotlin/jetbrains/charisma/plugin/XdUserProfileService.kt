// Stand-in for the host application's user profiles (jetbrains.charisma.plugin): plain settable values kept as properties and links of the user entity.
package jetbrains.charisma.plugin

import jetbrains.charisma.plugins.GeneralUserProfile
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

class NotificationsProfile(private val user: XdUser) {
    var isNotifyOnOwnChanges: Boolean
        get() = flag("notifyOnOwnChanges", false)
        set(value) = setFlag("notifyOnOwnChanges", value)

    var isDuplicateClusterNotificationsEnabled: Boolean
        get() = flag("duplicateClusterNotifications", false)
        set(value) = setFlag("duplicateClusterNotifications", value)

    var isEmailNotificationsEnabled: Boolean
        get() = flag("emailNotifications", true)
        set(value) = setFlag("emailNotifications", value)

    var isJabberNotificationsEnabled: Boolean
        get() = flag("jabberNotifications", true)
        set(value) = setFlag("jabberNotifications", value)

    val mutedThreads: XdQuery<XdIssue>
        get() = user.entity.getLinks(MUTED_THREADS).asQuery(XdIssue)

    fun muteThread(issue: XdIssue) {
        user.entity.addLink(MUTED_THREADS, issue.entity)
    }

    private fun flag(name: String, default: Boolean) = user.entity.getProperty("profile.$name") as Boolean? ?: default

    private fun setFlag(name: String, value: Boolean) {
        user.entity.setProperty("profile.$name", value)
    }

    private companion object {
        const val MUTED_THREADS = "profile.mutedThreads"
    }
}

class XdUserProfileService {
    fun getNotificationsProfile(user: XdUser) = NotificationsProfile(user)

    fun getGeneralUserProfile(user: XdUser) = GeneralUserProfile(user)
}
