/*
 * Tests notification template rendering through three host beans: the renderer that picks a
 * project's, a global custom or a default template; the user template manager that saves, resets
 * and deletes custom templates; and the preview renderer that checks user-written content. The
 * digest test renders real case data for a recorded change, and the others call the manager and
 * the preview renderer directly. Project and global custom templates are created and then deleted
 * within the test that made them. Errors are checked by their error code and by the first line of
 * their message.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.notifications.NotificationComponentType.EMAIL_BODY
import jetbrains.youtrack.api.notifications.NotificationComponentType.EMAIL_SUBJECT
import jetbrains.youtrack.api.notifications.NotificationComponentType.JABBER_BODY
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.event.category.issue.summaryCategory
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import jetbrains.youtrack.notifications.main.DigestIssueNotificationCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException

class TemplatesTest {
    /**
     * The beans are resolved once, when the test instance is created.
     */
    private val renderer = TestHost.bean<NotificationTemplateRenderer>("templateRenderer")
    private val manager = TestHost.bean<UserDefinedTemplateManager>("userTemplateManager")
    private val preview = TestHost.bean<NotificationTemplatePreviewRenderer>("previewTemplateRenderer")

    @Test
    fun `the digest cases render an issue change for a recipient`() {
        val (author, recipient) = Fixtures.user() to Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), author, "New summary")
        // One summary change from "Old summary" to "New summary" is the whole digest both cases
        // render.
        transactional { Changes.record(issue, author, summaryCategory, "summary", old = "Old summary", new = "New summary") }
        val id = transactional { issue.idReadable }
        for (name in listOf("digestIssueNotificationCase", "digestClusterNotificationCase")) {
            val case = TestHost.bean<DigestIssueNotificationCase>(name)
            // Rendering runs as the recipient; the finally block clears the current user so it
            // does not carry over into later tests.
            currentUser.set(recipient.entity)
            val out = try {
                transactional {
                    // Test data for this issue and recipient is built inside the same transaction
                    // that renders it, because the data refers to entities.
                    val data = case.createTestData(issue, recipient).rootMap
                    // Each component is rendered with the template id the case gives for it,
                    // resolved for the issue's project.
                    listOf(EMAIL_SUBJECT, EMAIL_BODY, JABBER_BODY).associateWith { renderer.render(data, case.getTemplateId(it), issue.project) }
                }
            } finally {
                currentUser.remove()
            }
            // The subject has the form "[header] id summary"; the email body shows the change as
            // an old→new list item, and the jabber body starts with "header: id summary".
            assertEquals("[Updated] $id New summary", out[EMAIL_SUBJECT], name)
            assertTrue("<li>Summary: Old summary\u2192New summary</li>" in out.getValue(EMAIL_BODY), out[EMAIL_BODY])
            assertEquals("Updated: $id New summary", out.getValue(JABBER_BODY).lines().first(), name)
            assertTrue("Summary: Old summary\u2192New summary" in out.getValue(JABBER_BODY).lines(), out[JABBER_BODY])
            // Only the cluster case names the root as "Duplicate of id"; the plain digest case
            // must not.
            assertEquals(name == "digestClusterNotificationCase", "Duplicate of $id" in out.getValue(EMAIL_BODY), name)
            // The unsubscribe link must be the last paragraph before the body closes.
            assertTrue(">Unsubscribe from this issue</a></p>\n</body>" in out.getValue(EMAIL_BODY), out[EMAIL_BODY])
        }
    }

    @Test
    fun `a project template shadows the default in its project only until it is deleted, a reset spares locked ones`() {
        val (project, other) = Fixtures.project() to Fixtures.project()
        val name = "issue_digest_subject.ftl"
        // The ftl header's description attribute is what getTemplateDescription is expected to
        // return for this project, as checked below.
        val own = "<#ftl attributes={\"description\": \"Own\"}>own \${header}"
        val data = mapOf("header" to "H", "issue" to mapOf("id" to "X-1", "summary" to "S"))
        fun render(p: XdProject) = transactional { renderer.render(data, name, p) }

        // Saving returns true when content changes; saving the same content again returns false.
        assertTrue(manager.saveTemplateContent(project, name, own))
        assertFalse(manager.saveTemplateContent(project, name, own))
        assertEquals("own H", render(project))
        // The other project still renders the default subject format, so a project template
        // applies to its own project only.
        assertEquals("[H] X-1 S", render(other))
        assertEquals(own, manager.getTemplateContent(name, project))
        assertEquals("Own", manager.getTemplateDescription(name, project))
        // Without a custom template, the description comes from the default template.
        assertTrue(manager.getTemplateDescription(name, other).startsWith("Email subject of an issue digest"))
        manager.deleteCustomNotificationTemplate(name, project)
        // After deletion the project falls back to the default and no custom template is found.
        assertEquals("[H] X-1 S", render(project))
        assertNull(manager.findCustomNotificationTemplate(name, project))

        // Global custom templates under names no case renders, so notifications of other tests are not touched.
        val (reset, locked) = Fixtures.unique("reset") to Fixtures.unique("locked")
        try {
            // A null project makes the template global; it is rendered below for a project that
            // has no template of its own.
            manager.saveTemplateContent(null, reset, "global \${header}")
            manager.saveTemplateContent(null, locked, "locked")
            assertEquals("global H", transactional { renderer.render(data, reset, other) })
            // Resetting removes global custom templates except those named in the locked set.
            manager.resetAllTemplatesToDefault(setOf(locked))
            assertNull(manager.findCustomNotificationTemplate(reset, null))
            assertNotNull(manager.findCustomNotificationTemplate(locked, null))
        } finally {
            // Cleanup in finally, so a failed assertion does not leave global templates behind.
            manager.deleteCustomNotificationTemplate(reset, null)
            manager.deleteCustomNotificationTemplate(locked, null)
        }
    }

    @Test
    fun `a preview tells a syntax error from a runtime error under the given name and refuses empty content`() {
        val project = Fixtures.project()
        val data = emptyMap<String, Any>()
        // An unclosed directive is a syntax error, while an undefined variable parses but fails
        // when rendered.
        val syntax = assertThrows<TemplatePreviewException> { preview.render(project, "mine.ftl", "<#if true>open", data) }
        val runtime = assertThrows<TemplatePreviewException> { preview.render(project, "mine.ftl", "\${missing}", data) }
        assertEquals("freemarker-syntax-error" to "freemarker-runtime-error", syntax.error to runtime.error)
        for (message in listOf(syntax.message!!, runtime.message!!)) {
            // Messages must quote the name the caller gave and must not expose the renderer's
            // internal test template name.
            assertTrue("\"mine.ftl\"" in message && "test_template_" !in message, message)
        }
        assertTrue("missing" in runtime.message!!, runtime.message)
        // renderWithErrorProcessing returns the error message as text instead of throwing, and
        // returns the output when rendering succeeds.
        assertEquals(runtime.message, preview.renderWithErrorProcessing(project, "mine.ftl", "\${missing}", data))
        assertEquals(syntax.message, preview.renderWithErrorProcessing(project, "mine.ftl", "<#if true>open", data))
        assertEquals("ok", preview.renderWithErrorProcessing(project, "mine.ftl", "ok", data))

        // Null, empty and whitespace-only content are all rejected with the same message.
        for (empty in listOf(null, "", " \n")) {
            assertEquals("Cannot load an empty template", assertThrows<IllegalArgumentException> { preview.verifyContent(project, empty) }.message)
        }
        // verifyContent rejects syntax errors with an IOException but accepts a missing variable,
        // so it checks parsing only.
        assertThrows<IOException> { preview.verifyContent(project, "<#if true>open") }
        preview.verifyContent(project, "\${missing}")
    }

    /**
     * Builds a command stub; a null executor name gives a command with no executor.
     */
    private fun command(text: String, executor: String?, error: Boolean = false) = object : ICommand {
        override val isError = error
        override val commandExecutor = executor?.let { object : ICommandExecutor { override val presentation = it } }
        override val text = text
    }

    @Test
    fun `directives, Utils, entities and bad commands render in templates, wrong directive parameters and bodies fail`() {
        val (user, me) = Fixtures.user { fullName = "Ann Other" } to Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), me, "Issue <b>")
        val outcomes = transactional {
            // One valid command, one with no executor and one marked as an error; the last two are
            // expected to come out as bad commands.
            val commands = listOf(command("fixed", "State Fixed"), command("frobnicate", null), command("for", "Assignee", true))
            val list = object : ICommandList { override val text = "fixed frobnicate for"; override val commands = commands }
            val data = mapOf("err" to IllegalStateException("boom"), "user" to user.entity, "me" to me.entity, "issue" to issue.entity,
                "commands" to list)
            // Reduces each template to its output or to a label: the error code and first message
            // line for preview errors, or "unchecked:" with the message for other runtime
            // exceptions.
            fun outcome(content: String): String = try {
                preview.render(null, "d.ftl", content, data)
            } catch (e: TemplatePreviewException) {
                "${e.error}: ${e.message!!.substringBefore("\n")}"
            } catch (e: RuntimeException) {
                "unchecked: ${e.message}"
            }
            // Each template below is mapped to its outcome; the stack trace is rendered separately
            // and cut to its first line, since later lines depend on where it was thrown.
            listOf(
                "<@l10n key=\"notifications.Duplicate_of_{0}\" args=[\"X-1\"]/>", "<@diff old=\"a b c\" new=\"a x c\"/>",
                "\${Utils.getPossessiveName(user, me)}/\${Utils.getPossessiveName(me, me)}", "\${issue.summary} \${user.fullName}",
                "<@l10n key=\"Utils.you\">x</@l10n>", "<@l10n/>", "<@diff/>", "<@stacktrace throwable=1/>", "<@stacktrace x=1/>",
                "<@stacktrace throwable=err>x</@stacktrace>", "<@wiki/>", "<@wiki markdown=\"yes\">x</@wiki>",
                "<@wiki other=1>x</@wiki>", "<@wiki; y>x</@wiki>", "<#list commands.badCommands as c>\${c};</#list>"
            ).associateWith(::outcome) + ("stacktrace" to outcome("<@stacktrace throwable=err/>").lines().first())
        }
        val runtime = "freemarker-runtime-error: "
        // The bad commands render as the text of the command without an executor and the executor
        // presentation of the command marked as an error; the valid command is left out.
        assertEquals(mapOf(
            "<@l10n key=\"notifications.Duplicate_of_{0}\" args=[\"X-1\"]/>" to "Duplicate of X-1",
            "<@diff old=\"a b c\" new=\"a x c\"/>" to "a <del>b</del><ins>x</ins> c",
            "\${Utils.getPossessiveName(user, me)}/\${Utils.getPossessiveName(me, me)}" to "Ann Other/you",
            "\${issue.summary} \${user.fullName}" to "Issue <b> Ann Other",
            "<@l10n key=\"Utils.you\">x</@l10n>" to "${runtime}l10n directive does not allow a body",
            "<@l10n/>" to "${runtime}The \"key\" parameter is missing",
            "<@diff/>" to "${runtime}diff directive needs parameters",
            "<@stacktrace throwable=1/>" to "${runtime}The \"throwable\" parameter must be a Throwable",
            "<@stacktrace x=1/>" to "${runtime}The \"throwable\" parameter is missing",
            // These two directives throw unchecked exceptions, which FreeMarker passes through unwrapped.
            "<@stacktrace throwable=err>x</@stacktrace>" to "unchecked: stacktrace directive does not allow a body",
            "<@wiki/>" to "unchecked: The wiki directive needs a body",
            "<@wiki markdown=\"yes\">x</@wiki>" to "${runtime}The \"markdown\" parameter must be a Boolean",
            "<@wiki other=1>x</@wiki>" to "${runtime}The \"markdown\" parameter is missing",
            "<@wiki; y>x</@wiki>" to "${runtime}wiki directive does not allow loop variables",
            "<#list commands.badCommands as c>\${c};</#list>" to "frobnicate;Assignee;",
            "stacktrace" to "java.lang.IllegalStateException: boom"
        ), outcomes)
    }
}
