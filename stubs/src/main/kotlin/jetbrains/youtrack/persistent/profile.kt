// Stand-in for the host application's user profile (jetbrains.youtrack.persistent): the email block flag and reason, kept as properties of the user entity.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

class UserProfile(private val user: XdUser) {
    var emailBlocked: Boolean
        get() = user.entity.getProperty("profile.emailBlocked") as Boolean? ?: false
        set(value) {
            user.entity.setProperty("profile.emailBlocked", value)
        }

    var emailBlockReason: String?
        get() = user.entity.getProperty("profile.emailBlockReason") as String?
        set(value) {
            if (value == null) user.entity.deleteProperty("profile.emailBlockReason")
            else user.entity.setProperty("profile.emailBlockReason", value)
        }
}

val XdUser.profile: UserProfile get() = UserProfile(this)
