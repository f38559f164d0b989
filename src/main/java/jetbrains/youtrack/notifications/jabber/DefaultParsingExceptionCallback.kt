package jetbrains.youtrack.notifications.jabber

import mu.KLogging
import org.jivesoftware.smack.UnparseableStanza
import org.jivesoftware.smack.parsing.ParsingExceptionCallback

/**
 * A stanza the connection cannot parse is logged and skipped; the connection stays open.
 */
object DefaultParsingExceptionCallback : ParsingExceptionCallback, KLogging() {
    override fun handleUnparsableStanza(stanzaData: UnparseableStanza) {
        logger.warn(stanzaData.parsingException) { "Skipped unparsable jabber stanza: ${stanzaData.content}" }
    }
}
