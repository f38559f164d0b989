// Stand-in for the host application's named date formats (jetbrains.youtrack.core.dates): joda formatters by name.
package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    private val patterns = mapOf("humanDateTime" to "dd MMM yyyy HH:mm")

    fun getFormatter(name: String): DateTimeFormatter =
        DateTimeFormat.forPattern(patterns[name] ?: throw IllegalArgumentException("Unknown date format $name"))
}
