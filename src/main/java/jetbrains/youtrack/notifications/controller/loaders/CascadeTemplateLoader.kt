package jetbrains.youtrack.notifications.controller.loaders

import freemarker.cache.TemplateLoader
import java.io.IOException
import java.io.Reader

/**
 * Asks its loaders in order; the first that has the template wins.
 */
open class CascadeTemplateLoader : TemplateLoader {
    var loaders: List<TemplateLoader> = emptyList()

    override fun findTemplateSource(name: String): Any? {
        for (loader in loaders) {
            loader.findTemplateSource(name)?.let { return Source(loader, it) }
        }
        return null
    }

    override fun getLastModified(templateSource: Any): Long =
            (templateSource as Source).let { it.loader.getLastModified(it.source) }

    override fun getReader(templateSource: Any, encoding: String): Reader =
            (templateSource as Source).let { it.loader.getReader(it.source, encoding) }

    override fun closeTemplateSource(templateSource: Any) {
        (templateSource as Source).let { it.loader.closeTemplateSource(it.source) }
    }

    /**
     * The text of the template as the first loader that has it gives it; null when none has it.
     */
    @Throws(IOException::class)
    fun loadContent(name: String, encoding: String): String? {
        val source = findTemplateSource(name) ?: return null
        try {
            return getReader(source, encoding).use { it.readText() }
        } finally {
            closeTemplateSource(source)
        }
    }

    private data class Source(val loader: TemplateLoader, val source: Any)
}
