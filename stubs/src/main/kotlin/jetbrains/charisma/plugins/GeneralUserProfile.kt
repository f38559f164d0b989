// Stand-in for the host application's general user profile (jetbrains.charisma.plugins): locale and time zone kept as properties of the user entity.
package jetbrains.charisma.plugins

import jetbrains.youtrack.core.persistent.user.XdUser
import org.joda.time.DateTimeZone
import java.util.Locale

class GeneralUserProfile(private val user: XdUser) {
    var locale: Locale
        get() = (user.entity.getProperty("profile.locale") as String?)?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
        set(value) {
            user.entity.setProperty("profile.locale", value.toLanguageTag())
        }

    var timeZone: DateTimeZone
        get() = (user.entity.getProperty("profile.timeZone") as String?)?.let { DateTimeZone.forID(it) } ?: DateTimeZone.getDefault()
        set(value) {
            user.entity.setProperty("profile.timeZone", value.id)
        }
}
