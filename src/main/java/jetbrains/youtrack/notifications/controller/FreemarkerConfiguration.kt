/*
 * Sets up the FreeMarker configuration for notification templates as a Spring bean. The init block
 * fixes locale, encoding and lookup settings. Spring then injects the object wrapper and template
 * loader through the overridden setters. Only after that does the post-construct step register the
 * shared directives and extension classes. Subclasses reuse the same init and loadSharedData steps
 * but supply the wrapper and loader themselves.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.cache.TemplateLoader
import freemarker.core.TemplateClassResolver
import freemarker.template.Configuration
import freemarker.template.DefaultObjectWrapper
import freemarker.template.ObjectWrapper
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModelException
import javax.annotation.PostConstruct
import javax.annotation.Resource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationConfigurationExtension
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.notifications.model.DiffDirectiveModel
import jetbrains.youtrack.notifications.model.L10nDirectiveModel
import jetbrains.youtrack.notifications.model.StacktraceDirectiveModel
import jetbrains.youtrack.notifications.model.WikiDirectiveModel
import jetbrains.youtrack.persistent.XdApplicationMetaData
import mu.KLogging
import org.springframework.stereotype.Service

@LocalScoped
@Service("defaultNotificationTemplateConfiguration")
open class FreemarkerConfiguration @JvmOverloads constructor(
        val displayName: String = "Notification",
        @field:Resource var extensions: List<NotificationConfigurationExtension> = emptyList()
) : Configuration() {

    init {
        // The application-wide locale is read once, at construction.
        locale = XdApplicationMetaData.getLocale()
        // Template code cannot instantiate any class through the ?new built-in.
        newBuiltinClassResolver = TemplateClassResolver.ALLOWS_NOTHING_RESOLVER
        defaultEncoding = "UTF-8"
        // With this off, getTemplate("a.ftl") asks the loader only for a.ftl, never a_en_US.ftl or
        // a_en.ftl.
        localizedLookup = false
        // A zero delay makes the template cache check the loader for changes on every getTemplate
        // call.
        templateUpdateDelayMilliseconds = 0
        templateExceptionHandler = NotificationExceptionHandler()
    }

    /**
     * These overrides let Spring inject the named beans through the setter; the base-class
     * behaviour is kept.
     */
    @Resource(name = "freemarkerObjectWrapper")
    override fun setObjectWrapper(objectWrapper: ObjectWrapper?) {
        super.setObjectWrapper(objectWrapper)
    }

    @Resource(name = "notificationTemplateLoader")
    override fun setTemplateLoader(templateLoader: TemplateLoader?) {
        super.setTemplateLoader(templateLoader)
    }

    @PostConstruct
    fun loadSharedData() {
        setSharedVariable("wiki", WikiDirectiveModel(null))
        setSharedVariable("l10n", L10nDirectiveModel())
        setSharedVariable("diff", DiffDirectiveModel())
        setSharedVariable("stacktrace", StacktraceDirectiveModel())
        extensions.forEach {
            extension -> extend(extension)
        }

        logger.info {"Finished initialization of \"$displayName\" freemarker configuration"}
    }

    /**
     * Core implementation of extension hooks for default configuration and each project based configuration

     * @param extension extension
     */
    private fun Configuration.extend(extension: NotificationConfigurationExtension) {
        // The wrapper must be a DefaultObjectWrapper; any other type throws ClassCastException,
        // which the catch below does not handle.
        val staticModels = (objectWrapper as DefaultObjectWrapper).staticModels
        try {
            // This exposes the static members of the class, named by its fully qualified name, to
            // templates as a hash under refName.
            val model = staticModels.get(extension.clazz.name) as TemplateHashModel
            setSharedVariable(extension.refName, model)
        } catch (tme: TemplateModelException) {
            logger.error(tme, {extendErrorMessage(this, extension)})
        }
    }

    companion object: KLogging()
}

fun getDefaultNotificationTemplateConfiguration(): FreemarkerConfiguration {
    return ServiceLocator.getBean("defaultNotificationTemplateConfiguration") as FreemarkerConfiguration
}
