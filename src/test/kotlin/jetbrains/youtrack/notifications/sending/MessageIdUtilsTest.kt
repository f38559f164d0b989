/*
 * Checks the message ids from messageIdUtils: system and issue ids carry a number, the root id
 * carries the issue's readable id, and all name the SMTP host 127.0.0.1. Each of them must be
 * recognised as generated by the tracker, while an id with another host must not.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MessageIdUtilsTest {
    @Test
    fun `system, issue and root ids name the SMTP host and are recognised as own`() {
        val utils = TestHost.bean<MessageIdUtilsImpl>("messageIdUtils")
        val issue = Fixtures.issue(Fixtures.project(), Fixtures.user())
        // The root id and idReadable read the issue entity, so both are taken in a transaction.
        val (rootId, idReadable) = transactional { utils.generateRootId(issue) to issue.idReadable }
        val systemId = utils.generateSystemId()
        val issueId = utils.generateIssueId()

        assertTrue(systemId.matches(Regex("<System\\d+@127\\.0\\.0\\.1>")), systemId)
        assertTrue(issueId.matches(Regex("<Issue\\d+@127\\.0\\.0\\.1>")), issueId)
        assertEquals("<$idReadable@127.0.0.1>", rootId)
        // The check is given ids without their leading '<'; the closing '>' stays.
        for (id in listOf(systemId, issueId, rootId)) assertTrue(utils.isYoutrackGeneratedMessageId(id.removePrefix("<")), id)
        assertFalse(utils.isYoutrackGeneratedMessageId("Issue1@elsewhere.example>"))
    }
}
