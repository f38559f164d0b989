package jetbrains.youtrack.notifications.sending

import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.apache.commons.lang.StringEscapeUtils
import org.springframework.stereotype.Component

/**
 * Turns the HTML of a notification into plain text for the text part of emails and for lists:
 * block elements and line breaks become new lines, list items get a dash, links keep their
 * address, other tags are dropped and entities are decoded.
 */
@Component("plainTextUtil")
class PlainTextUtil {

    fun toPlainText(html: String): String {
        var text = html
        text = HIDDEN.replace(text, "")
        text = LINK.replace(text) { m ->
            val href = m.groupValues[2]
            val label = m.groupValues[3]
            if (href.isEmpty() || TAG.replace(label, "").trim() == href) label else "$label ($href)"
        }
        text = LINE_BREAK.replace(text, "\n")
        text = LIST_ITEM.replace(text, "\n- ")
        text = BLOCK.replace(text, "\n")
        text = TAG.replace(text, "")
        text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ')
        return text.lines()
            .map { SPACES.replace(it, " ").trim() }
            .joinToString("\n")
            .replace(BLANK_LINES, "\n\n")
            .trim()
    }

    companion object {
        private val HIDDEN = Regex("<(head|style|script)\\b[^>]*>.*?</\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val LINK = Regex("<a\\b[^>]*?href\\s*=\\s*(['\"])(.*?)\\1[^>]*>(.*?)</a\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val LINE_BREAK = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
        private val LIST_ITEM = Regex("<li\\b[^>]*>", RegexOption.IGNORE_CASE)
        private val BLOCK = Regex("</?(p|div|h[1-6]|ul|ol|table|tr|blockquote|pre)\\b[^>]*>", RegexOption.IGNORE_CASE)
        private val TAG = Regex("<[^>]*>")
        private val SPACES = Regex("[ \\t\\x0B\\f\\r]+")
        private val BLANK_LINES = Regex("\n{3,}")
    }
}

/**
 * The bean is looked up by name on every access.
 */
val plainTextUtil: PlainTextUtil
    get() = ServiceLocator.getBean("plainTextUtil") as PlainTextUtil
