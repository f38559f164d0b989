/*
 * Builds a standalone FreeMarker configuration for one project or for a preview, copying the
 * default configuration's extensions and exception handler. The private constructor's init runs
 * before the body of either public constructor. Shared data is therefore registered first, and the
 * template loader is attached afterwards.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.cache.StringTemplateLoader
import freemarker.cache.TemplateLoader
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.controller.loaders.CascadeTemplateLoader
import jetbrains.youtrack.notifications.controller.loaders.UserDefinedProjectTemplateLoader

open class ProjectBasedNotificationFreemarkerConfiguration private constructor(
        val project: XdProject?, displayName: String): FreemarkerConfiguration(displayName, notificationConfigurationProvider.defaultConfiguration.extensions) {

    init {
        // This must come before loadSharedData, whose extension step casts objectWrapper to
        // DefaultObjectWrapper.
        objectWrapper = freemarkerObjectWrapper
        defaultEncoding = "utf-8"
        localizedLookup = false
        templateUpdateDelayMilliseconds = 0
        templateExceptionHandler = notificationConfigurationProvider.defaultConfiguration.templateExceptionHandler
        loadSharedData()
    }

    constructor(project: XdProject): this(project, "Project notification configuration for project ${project.shortName}") {
        val loader = CascadeTemplateLoader()
        // The project's user-defined templates are listed ahead of the standard notification
        // loader.
        loader.loaders = listOf<TemplateLoader>(UserDefinedProjectTemplateLoader(project), notificationTemplateLoader)
        templateLoader = loader
    }

    constructor(project: XdProject?, content: String, id: String): this(project, "Test notifications") {
        val loader = CascadeTemplateLoader()
        val customLoader = StringTemplateLoader()
        customLoader.putTemplate(id, content)
        // The preview content comes first, then the project's templates when a project is given,
        // then the standard loader.
        loader.loaders = if (project == null) listOf<TemplateLoader>(customLoader, notificationTemplateLoader) else
            listOf<TemplateLoader>(customLoader, UserDefinedProjectTemplateLoader(project), notificationTemplateLoader)
        templateLoader = loader
    }
}
