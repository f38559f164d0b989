/*
 * Builds angle-bracketed message IDs ending in the mailSender host, using a timestamp or the
 * issue's readable ID. It also recognises IDs of these shapes for that host. Every method throws
 * if the host is null.
 */
package jetbrains.youtrack.notifications.sending

import java.util.regex.Pattern

import jetbrains.youtrack.api.notifications.MessageIdUtils
import jetbrains.youtrack.core.persistent.issue.XdIssue

import org.springframework.stereotype.Service

@Service("messageIdUtils")
open class MessageIdUtilsImpl : MessageIdUtils {
    private fun getHostName(): String {
        return mailSender.host!!
    }

    override fun generateSystemId(): String {
        return "<System" + System.currentTimeMillis() + '@' + getHostName() + '>'
    }

    override fun generateIssueId(): String {
        return "<Issue" + System.currentTimeMillis() + '@' + getHostName() + '>'
    }

    override fun generateRootId(nonHistoricalIssue: XdIssue): String {
        return "<" + nonHistoricalIssue.idReadable + '@' + getHostName() + '>'
    }

    open fun isYoutrackGeneratedMessageId(id: String): Boolean {
        // The pattern is built again on each call. The host is not quoted, so its dots match any
        // character.
        val p = Pattern.compile("((System|Issue)(\\d+)|(\\d+)-(\\d+)|(\\w+)-(\\d+))@" + getHostName() + ".*")
        val m = p.matcher(id)
        return m.matches()
    }
}
