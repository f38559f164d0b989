package jetbrains.youtrack.notifications.controller.loaders

import freemarker.cache.TemplateLoader
import java.io.Reader
import java.io.StringReader
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager

/**
 * Loads the templates users wrote for the project, or the global ones when project is null.
 */
class UserDefinedProjectTemplateLoader(private val project: XdProject?) : TemplateLoader {

    private val templateManager: UserDefinedTemplateManager
        get() = ServiceLocator.getBean("userTemplateManager") as UserDefinedTemplateManager

    override fun findTemplateSource(name: String): Any? = transactional {
        templateManager.findCustomNotificationTemplate(name, project)?.content
    }?.let { Source(name, it) }

    /**
     * Unknown; FreeMarker sees an edit as a changed source, because the source holds the content.
     */
    override fun getLastModified(templateSource: Any): Long = -1

    override fun getReader(templateSource: Any, encoding: String): Reader = StringReader((templateSource as Source).content)

    override fun closeTemplateSource(templateSource: Any) {}

    private data class Source(val name: String, val content: String)
}
