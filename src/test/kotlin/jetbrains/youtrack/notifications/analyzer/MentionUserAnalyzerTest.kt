package jetbrains.youtrack.notifications.analyzer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MentionUserAnalyzerTest {
    @Test
    fun `logins after an at sign are mentions, addresses are not`() {
        assertEquals(setOf("john.doe", "ann"),
                MentionUserAnalyzer.mentionedLogins("Hi @john.doe, see mail@host.com and ask @ann."))
    }

    @Test
    fun `no text has no mentions`() {
        assertEquals(emptySet<String>(), MentionUserAnalyzer.mentionedLogins(null))
    }
}
