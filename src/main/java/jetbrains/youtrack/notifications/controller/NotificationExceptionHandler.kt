/*
 * Makes template errors stop the rendering, and builds the message used when an extension could
 * not be registered in a configuration.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.core.Environment
import freemarker.template.Configuration
import freemarker.template.TemplateException
import freemarker.template.TemplateExceptionHandler
import java.io.Writer
import jetbrains.youtrack.api.notifications.NotificationConfigurationExtension
import mu.KLogging

/**
 * A failing template fails the whole rendering, so no half-rendered notification goes out.
 */
class NotificationExceptionHandler : TemplateExceptionHandler {

    override fun handleTemplateException(te: TemplateException, env: Environment?, out: Writer?) {
        // The error is logged only at debug level, and the same exception is then rethrown for the
        // caller to handle.
        logger.debug { "Template ${env?.mainTemplate?.name} failed: ${te.message}" }
        throw te
    }

    companion object : KLogging()
}

fun extendErrorMessage(configuration: Configuration, extension: NotificationConfigurationExtension): String {
    // Uses the display name for a FreemarkerConfiguration and toString for any other
    // configuration.
    val name = (configuration as? FreemarkerConfiguration)?.displayName ?: configuration.toString()
    return "Could not register extension \"${extension.refName}\" (${extension.clazz.name}) in \"$name\" freemarker configuration"
}
