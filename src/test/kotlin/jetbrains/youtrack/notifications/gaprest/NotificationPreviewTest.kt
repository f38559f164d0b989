/*
 * Tests the preview sub-resource of the notification supplement. preview builds a
 * NotificationPreview with an optional issue id and an optional template named
 * issue_digest_subject.ftl, posts it as editor through Rest.post, and returns the updated entity
 * with its output and error. changedIssue adds a comment through Changes.comment, because an issue
 * without changes is refused as not-enough-test-data.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NotificationPreviewTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own editor with
     * UPDATE_PROJECT and its own project.
     */
    private val editor = TestHost.context.let { Rest.user("UPDATE_PROJECT") }
    private val project = Fixtures.project()

    /** POST of the fields to the preview sub-resource of the notification supplement, as [editor]. */
    private fun preview(issue: String?, content: String? = null): NotificationPreview = Rest.call(editor) {
        // The preview property of a fresh supplement is the POST target. Rest.post checks its
        // access and update rights before updating it.
        val supplement = NotificationSupplementResource().getEntity() as NotificationSupplement
        val sent = NotificationPreview().apply {
            issue?.let { issueId = it }
            // A null content leaves the template null, and the first test shows that such a
            // preview comes back with no output and no error.
            template = content?.let { NotificationTemplate().apply { fileName = "issue_digest_subject.ftl"; this.content = it } }
        }
        Rest.post(supplement.preview, sent) as NotificationPreview
    }

    private fun changedIssue(reporter: XdUser = editor): XdIssue =
        Fixtures.issue(project, reporter).also { Changes.comment(it, reporter, "changed") }

    @Test
    fun `the supplement serves a preview, empty without a template`() {
        val result = preview(null)
        assertNull(result.output)
        assertNull(result.error)
    }

    @Test
    fun `a template renders for the chosen issue as the logged-in user, a broken one gives its error`() {
        val issue = changedIssue()
        val id = transactional { issue.idReadable }
        // The escaped dollar signs keep Kotlin from interpolating, so FreeMarker sees header,
        // issue.id and recipient.login. The expected text shows that header renders as "Updated"
        // and that the recipient is the logged-in editor.
        val good = preview(id, "[\${header}] \${issue.id} for \${recipient.login}")
        assertEquals("[Updated] $id for ${transactional { editor.login }}", good.output)
        assertNull(good.error)
        // An unclosed interpolation gives the error code freemarker-syntax-error. Its output
        // carries a message that names the template file.
        val bad = preview(id, "\${issue.id")
        assertEquals("freemarker-syntax-error", bad.error)
        assertTrue(bad.output!!.contains("issue_digest_subject.ftl"), bad.output)
    }

    @Test
    fun `unknown, unreadable and unchanged issues are refused against issueId`() {
        val owner = Rest.user()
        // The issue's permittedUser is set to the owner, so the editor cannot read it, and the
        // expected code is forbidden-argument.
        val hidden = changedIssue(owner).also { transactional { it.permittedUser.add(owner) } }
        val unchanged = Fixtures.issue(project, editor)
        // The -999 id does not exist and gives illegal-argument. The issue that was never
        // commented on gives not-enough-test-data.
        for ((issue, code) in listOf(
            transactional { "${project.shortName}-999" } to "illegal-argument",
            transactional { hidden.idReadable } to "forbidden-argument",
            transactional { unchanged.idReadable } to "not-enough-test-data"
        )) {
            val e = assertThrows<FieldException> { preview(issue, "\${issue.id}") }
            // Field and code are compared as a single pair, with the exception message as the
            // failure text.
            assertEquals("issueId" to code, e.field to e.code, e.message)
        }
    }
}
