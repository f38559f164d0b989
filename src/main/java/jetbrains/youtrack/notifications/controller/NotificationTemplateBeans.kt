/*
 * Declares the fallback template loader bean, and gives name-based accessors for it and for the
 * FreeMarker object wrapper.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.cache.ClassTemplateLoader
import freemarker.cache.TemplateLoader
import freemarker.template.ObjectWrapper
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.controller.loaders.CascadeTemplateLoader
import jetbrains.youtrack.notifications.controller.loaders.UserDefinedProjectTemplateLoader
import org.springframework.stereotype.Component

/**
 * The templates every configuration falls back to: the user-defined global ones first, then the
 * defaults shipped in the classpath.
 */
@Component("notificationTemplateLoader")
class DefaultNotificationTemplateLoader : CascadeTemplateLoader() {
    init {
        // The order matters: a global user template shadows the shipped template of the same name.
        // The null project selects the global templates.
        loaders = listOf(UserDefinedProjectTemplateLoader(null), ClassTemplateLoader(javaClass, DEFAULT_TEMPLATES_PATH))
    }

    companion object {
        /**
         * The classpath root of the shipped templates, resolved against this class.
         */
        const val DEFAULT_TEMPLATES_PATH = "/notifications/templates"
    }
}

/**
 * Both accessors look the bean up by name on every access.
 */
val notificationTemplateLoader: TemplateLoader
    get() = ServiceLocator.getBean("notificationTemplateLoader") as TemplateLoader

val freemarkerObjectWrapper: ObjectWrapper
    get() = ServiceLocator.getBean("freemarkerObjectWrapper") as ObjectWrapper
