// Stand-in for the host application's date helpers (jetbrains.mps.baseLanguage.dates.runtime): a timestamp in a time zone, printed with a formatter and locale.
package jetbrains.mps.baseLanguage.dates.runtime

import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter

object DateTimeOperations {
    fun convert(millis: Long?, zone: DateTimeZone): DateTime? = millis?.let { DateTime(it, zone) }

    /** Empty for no date. */
    fun print(dateTime: DateTime?, formatter: DateTimeFormatter, locale: Locale): String =
        dateTime?.let { formatter.withLocale(locale).withZone(it.zone).print(it) } ?: ""
}
