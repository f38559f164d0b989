/*
 * Wraps a Writer so that each chunk written to it is rendered as markup, with absolute links and
 * no JavaScript, before being forwarded. `flush` and `close` simply pass through to the wrapped
 * writer.
 */
package jetbrains.youtrack.notifications.model

import jetbrains.charisma.service.markupRenderFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import java.io.Writer

class WikiWriterDecorator(private var decoracted: Writer,
                          private val contextIssue: Entity?,
                          private val usesMarkdown: Boolean?) : Writer() {

    override fun write(buffer: CharArray, off: Int, len: Int) {
        // Each write call is rendered on its own, so text split across several calls is rendered
        // as separate pieces.
        val rawContent = String(buffer, off, len)
        // The explicit flag wins, then the context issue's own setting, then true. For example, a
        // null flag with no context issue renders as markdown.
        val usesMarkdown = usesMarkdown ?: contextIssue?.toXd<XdIssue>()?.usesMarkdown ?: true
        val resultContent = markupRenderFactory.createBuilder()
                .absoluteLinks()
                .noJs()
                .markdown(usesMarkdown)
                .contextIssue(contextIssue?.toXd())
                .render(rawContent)
                .trimEnd(*" \n\r\t".toCharArray())
        decoracted.write(resultContent)
    }

    override fun flush() {
        decoracted.flush()
    }

    override fun close() {
        decoracted.close()
    }
}
