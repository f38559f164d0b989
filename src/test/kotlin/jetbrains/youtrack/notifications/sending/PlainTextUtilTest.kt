package jetbrains.youtrack.notifications.sending

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlainTextUtilTest {
    private val util = PlainTextUtil()

    @Test
    fun `blocks, breaks, list items and links become text`() {
        val html = "<html><head><style>p {}</style></head><body><p>Hello&nbsp;<b>world</b> &amp; all</p>" +
                "<ul><li>one</li><li>two</li></ul>line<br/>next <a href=\"http://host/PRJ-1\">PRJ-1</a></body></html>"
        assertEquals("Hello world & all\n\n- one\n- two\nline\nnext PRJ-1 (http://host/PRJ-1)", util.toPlainText(html))
    }

    @Test
    fun `plain text stays as it is`() {
        assertEquals("just text", util.toPlainText("just text"))
    }
}
