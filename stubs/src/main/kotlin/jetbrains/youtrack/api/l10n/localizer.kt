// Stand-in for the host application's localizer (jetbrains.youtrack.api.l10n): texts from the "messages" bundle the own code ships, formatted with MessageFormat; the key itself when missing.
package jetbrains.youtrack.api.l10n

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.toXd
import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

class Localizer(private val bundleName: String) {
    val serverLocale: Locale get() = Locale.getDefault()

    /**
     * The logged-in user's locale, or the server's when nobody is logged in.
     */
    val locale: Locale
        get() = currentUser.get()?.let { userProfileService.getGeneralUserProfile(it.toXd<XdUser>()).locale } ?: serverLocale

    fun localizedMsg(key: String, vararg args: Any?): String = format(key, locale, args)

    fun localizedMsgInServerLocale(key: String, vararg args: Any?): String = format(key, serverLocale, args)

    private fun format(key: String, locale: Locale, args: Array<out Any?>): String {
        val text = try {
            ResourceBundle.getBundle(bundleName, locale).getString(key)
        } catch (e: MissingResourceException) {
            return key
        }
        return MessageFormat(text, locale).format(args)
    }
}

val localizer = Localizer("messages")
