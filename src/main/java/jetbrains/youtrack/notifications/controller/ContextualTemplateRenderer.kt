package jetbrains.youtrack.notifications.controller

import freemarker.template.Template
import java.io.StringWriter
import jetbrains.youtrack.api.l10n.localizer

/**
 * Renders a template in the locale of the user it is rendered for.
 */
open class ContextualTemplateRenderer {

    fun render(template: Template, data: Map<*, *>): String {
        val out = StringWriter()
        val environment = template.createProcessingEnvironment(data, out)
        environment.locale = localizer.locale
        environment.process()
        return out.toString()
    }
}
