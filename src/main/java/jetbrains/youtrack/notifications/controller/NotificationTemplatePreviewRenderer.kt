/*
 * Compiles and renders user-edited notification templates for preview, each time in a new
 * configuration that holds the given content. The content is stored under a prefixed name. Every
 * error message has that name swapped back to the caller's id and its newlines turned into <br/>
 * for HTML display. Callers choose between receiving the error text as the result or a
 * TemplatePreviewException that carries it.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.template.Template
import freemarker.template.TemplateException
import java.io.IOException
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.Localization
import mu.KLogging
import org.springframework.stereotype.Service

@LocalScoped
@Service("previewTemplateRenderer")
open class NotificationTemplatePreviewRenderer {
    private val renderer = ContextualTemplateRenderer()

    @Throws(IOException::class, IllegalArgumentException::class)
    fun verifyContent(project: XdProject, content: String?) {
        // Null, empty and whitespace-only content are all rejected before any parsing.
        if (content.isNullOrEmpty() || content.trim().isEmpty()) {
            throw IllegalArgumentException(Localization.cannotLoadEmptyTemplate())
        }
        // Only parsing is checked, and the compiled template is discarded. A syntax error surfaces
        // as an IOException, since FreeMarker's ParseException extends it.
        createTemplate(project, TEST_TEMPLATE_ID, content)
    }

    fun renderWithErrorProcessing(project: XdProject, id: String, content: String, data: Map<*, *>): String {
        // Example: id "issue.ftl" is stored as "test_template_issue.ftl", and error text naming
        // that string is rewritten back to "issue.ftl".
        val testId = TEST_TEMPLATE_PREFIX + id

        try {
            val testTemplate = createTemplate(project, testId, content)
            return renderer.render(testTemplate, data)
        } catch (ioe: IOException) {
            // Errors are returned as the result text instead of being thrown.
            return renderSyntaxException(ioe).replace(testId, id)

        } catch (te: TemplateException) {
            return renderTemplateException(te).replace(testId, id)
        }
    }

    @Throws(TemplatePreviewException::class)
    fun render(project: XdProject?, id: String, content: String, data: Map<*, *>): String {
        val testId = TEST_TEMPLATE_PREFIX + id

        try {
            val testTemplate = createTemplate(project, testId, content)
            return renderer.render(testTemplate, data)
        } catch (ioe: IOException) {
            val message = renderSyntaxException(ioe).replace(testId, id)
            // The code string separates parse failures from failures while executing the template.
            throw TemplatePreviewException("freemarker-syntax-error", message, ioe)
        } catch (te: TemplateException) {
            val message = renderTemplateException(te).replace(testId, id)
            throw TemplatePreviewException("freemarker-runtime-error", message, te)
        }
    }

    private fun renderSyntaxException(ioe: IOException): String {
        return ioe.message?.replace("\n", "<br/>") ?: "Empty Syntax Exception"
    }

    private fun renderTemplateException(te: TemplateException): String {
        val instruction = te.ftlInstructionStack
        if (!instruction.isNullOrEmpty()) {
            // The FTL instruction stack is appended after the message, showing where in the
            // template the failure occurred.
            return StringBuilder().append(te.message).append("<br/>").append(instruction.replace("\n", "<br/>")).toString()
        }
        return te.message ?: "Empty Template Exception"
    }

    private fun createTemplate(project: XdProject?, id: String, content: String): Template {
        // A new configuration is built on every call, so previews share no template cache with
        // each other.
        val configuration = ProjectBasedNotificationFreemarkerConfiguration(project, content, id)
        return configuration.getTemplate(id)
    }

    companion object: KLogging() {
        private const val TEST_TEMPLATE_ID = "test_template.ftl"
        private const val TEST_TEMPLATE_PREFIX = "test_template_"
    }
}
