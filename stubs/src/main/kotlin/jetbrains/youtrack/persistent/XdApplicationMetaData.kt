// Stand-in for the host application's application settings (jetbrains.youtrack.persistent): the server locale, settable by the host.
package jetbrains.youtrack.persistent

import java.util.Locale

class XdApplicationMetaData {
    companion object {
        @Volatile
        var serverLocale: Locale = Locale.ENGLISH

        fun getLocale(): Locale = serverLocale
    }
}
