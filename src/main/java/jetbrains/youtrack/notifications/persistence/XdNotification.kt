package jetbrains.youtrack.notifications.persistence

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp

/**
 * A stored notification, waiting to be sent or kept for the REST export. The text properties hold
 * gzip-compressed, Base64-encoded values written by the notifications data mapper.
 */
abstract class XdNotification(entity: Entity) : XdEntity(entity) {

    /**
     * Creation time in epoch millis.
     */
    var timestamp by xdLongProp()

    /**
     * The issue the notification is about (if any).
     */
    var issue by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Rendered text of the notification.
     */
    var content by xdBlobStringProp()

    /**
     * JSON describing the notification: header, reason, issue and change, or the pre-rendered
     * message.
     */
    var metadata by xdBlobStringProp()

    /**
     * JSON with the rendered subject and bodies, for notifications whose data cannot be kept.
     */
    var renderedData by xdBlobStringProp()

    /**
     * The custom email headers, as compressed JSON.
     */
    var compressedHeaders by xdBlobStringProp()

    /**
     * The custom email headers; null when there are none.
     */
    var decompressedHeaders: Map<String, String>?
        get() = compressedHeaders?.takeIf { it.isNotEmpty() }?.let { mapper.readValue(unzip(it), headersType) }
        set(value) {
            compressedHeaders = value?.takeIf { it.isNotEmpty() }?.let { zip(mapper.writeValueAsString(it)) }
        }

    /**
     * One-line summary for log lines.
     */
    abstract val debugInfo: String

    companion object : XdNaturalEntityType<XdNotification>("Notification", LegacyStoreContainer) {
        private val mapper = ObjectMapper()
        private val headersType = object : TypeReference<LinkedHashMap<String, String>>() {}

        private fun zip(text: String): String {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(text.toByteArray(StandardCharsets.UTF_8)) }
            return Base64.getEncoder().encodeToString(out.toByteArray())
        }

        private fun unzip(blob: String): String =
            GZIPInputStream(Base64.getDecoder().decode(blob).inputStream()).use {
                String(it.readBytes(), StandardCharsets.UTF_8)
            }
    }
}
