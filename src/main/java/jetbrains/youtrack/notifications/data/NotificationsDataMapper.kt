/*
 * Converts notification data to and from compressed JSON text kept in string fields of persistent
 * notification entities. On write, metadata JSON from a per-notification factory is always stored;
 * user notifications whose case allows persistence also store typed property JSON, and the rest,
 * plus open notifications, store rendered subject and bodies. On read, entities holding property
 * JSON are rebuilt through notificationService.createData and the property deserializers, and all
 * others are rebuilt from metadata plus rendered data. Every stored string goes through gzip and
 * then Base64. registerSubtypes must run before any metadata is written or read.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.jsontype.NamedType
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.annotation.PostConstruct
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.serializableNotificationProperties
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.findById
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("notificationsDataMapper")
class NotificationsDataMapper {

    /**
     * Fallback used when no factory in the injected list accepts a notification.
     */
    @Autowired @Qualifier("messageNotificationJsonFactory")
    lateinit var defaultJsonFactory: NotificationJsonFactory

    @Autowired
    lateinit var factories: List<NotificationJsonFactory>

    /**
     * Serializes metadata and rendering JSON; it gets the same subtype registrations as
     * typeAwareMapper.
     */
    private val mapper = ObjectMapper().registerModule(KotlinModule()).configure(SerializationFeature.INDENT_OUTPUT, true)

    /**
     * Default typing for values declared as Object writes type info into the JSON, so property
     * values read back into their own classes rather than plain maps.
     */
    private val typeAwareMapper = ObjectMapper().registerModule(KotlinModule())
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .enableDefaultTyping(ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT)

    companion object : KLogging()

    @PostConstruct
    fun registerSubtypes() {
        // Each factory's metadata class is registered under its type name in both mappers, so
        // polymorphic metadata JSON can be written and read back into the right class.
        factories.forEach {
            val type = NamedType(it.metadataJsonClass, it.metadataJsonType)
            mapper.registerSubtypes(type)
            typeAwareMapper.registerSubtypes(type)
        }
    }

    /**
     * The first factory in list order whose isApplicable matches wins.
     */
    private fun findJsonFactory(notification: XdNotification) =
            factories.find { it.isApplicable(notification) } ?: defaultJsonFactory

    fun <T : XdEntity> writeRaw(notification: T, property: KMutableProperty1<T, String?>, content: String?) =
            property.set(notification, nullableZip(content))

    fun <T: XdEntity> readRaw(notification: T, property: KMutableProperty1<T, String?>) =
            nullableUnzip(property.get(notification))

    fun write(notification: XdNotification, data: NotificationData) {
        // A non-user notification, or a user notification with no case, counts as not persistable.
        val canPersistData = (notification as? XdUserNotification)?.case?.isDataPersistable ?: false
        writeRaw(notification, XdNotification::metadata, notification.toMetadataJsonRaw(data))
        // The type check is repeated so the compiler can smart-cast for the user-only property.
        if (canPersistData && notification is XdUserNotification) {
            writeRaw(notification, XdUserNotification::notificationData, data.toNotificationDataJsonRaw())
        }
        // Open notifications get rendered data even when their property data was stored, so they
        // carry both forms.
        if (!canPersistData || notification is XdOpenNotification) {
            writeRaw(notification, XdNotification::renderedData, data.toRenderingJsonRaw())
        }
    }

    private fun XdNotification.toMetadataJsonRaw(data: NotificationData): String {
        val factory = findJsonFactory(this)
        val json = factory.createMetadataJson(data)
        return mapper.writeValueAsString(json)
    }

    /**
     * Only properties with a non-null value are kept, as name to serialized value; for example,
     * three set properties out of five give a three-entry map.
     */
    private fun NotificationData.toNotificationDataJsonRaw() =
            serializableNotificationProperties
                    .mapNotNull { p ->
                        get(p)?.let { p.name to p.getAndSerialize(this) }
                    }.toMap().let {
                        typeAwareMapper.writeValueAsString(it)
                    }

    private fun NotificationData.toRenderingJsonRaw(): String {
        val json = NotificationRenderingJSON(this)
        return mapper.writeValueAsString(json)
    }

    fun read(notification: XdNotification): NotificationData {
        return when {
            ((notification as? XdUserNotification)?.notificationData).isNullOrEmpty() -> {
                readPreRenderedNotification(notification)
            }
            else -> {
                readUserNotification(notification as XdUserNotification)
            }
        }
    }

    /**
     * Decodes just the reason property from the stored JSON into a fresh data object and returns
     * it, or null when there is no property JSON or no reason entry.
     */
    fun readReason(notification: XdNotification): NotificationReason? {
        return when {
            ((notification as? XdUserNotification)?.notificationData).isNullOrEmpty() -> {
                null
            }
            else -> {
                with((notification as XdUserNotification).toJson()) {
                    NotificationDataImpl().also { data ->
                        reasonNotificationProperty.let { p ->
                            this[p.name]?.let { p.deserializeAndSet(data, it) }
                        }
                    }.get(reasonNotificationProperty)
                }
            }
        }
    }

    private fun readPreRenderedNotification(notification: XdNotification): NotificationData {
        val metadataJson = readRaw(notification, XdNotification::metadata).let {
            mapper.readValue(it, PreRenderedNotificationJSON::class.java)
        }

        val renderingJson = readRaw(notification, XdNotification::renderedData)?.let {
            mapper.readValue(it, NotificationRenderingJSON::class.java)
        }

        return NotificationDataImpl().also { data ->
            data.set(headerNotificationProperty, metadataJson.header)

            // The project is stored as an entity id and resolved back to the persistent project.
            metadataJson.project?.also {
                data[projectNotificationProperty] = XdProject.findById(it.entityId).entity
            }

            // Rendered values win over the metadata's subject, body and text; the metadata values
            // are used only when no rendered data was stored.
            data[subjectNotificationProperty] =
                    renderingJson?.subject ?: metadataJson.subject
            data[htmlBodyNotificationProperty] =
                    renderingJson?.htmlBody ?: metadataJson.body
            data[textBodyNotificationProperty] =
                    renderingJson?.textBody ?: metadataJson.text
        }
    }

    private fun readUserNotification(notification: XdUserNotification): NotificationData {
        val json = notification.toJson()

        // The case is required because createData builds the data object for that case.
        val notificationCase = notification.case ?: throw IllegalArgumentException("No case name provided")
        return notificationService.createData(notificationCase, notification.issue).also { data ->
            serializableNotificationProperties.forEach { p ->
                json[p.name]?.let { p.deserializeAndSet(data, it) }
            }

            // Dependent deserializers run after all JSON properties are applied and read from the
            // entity itself, not from the JSON.
            getDependentDeserializers().forEach { d ->
                d.deserializeAndSet(data, notification)
            }

        }
    }

    private fun XdUserNotification.toJson(): HashMap<String, Any> {
        // The anonymous subclass keeps the generic map type available at runtime for Jackson.
        val typeRef = object : TypeReference<HashMap<String, Any>>() {}
        return typeAwareMapper.readValue<HashMap<String, Any>>(readRaw(this, XdUserNotification::notificationData), typeRef)
    }

    /**
     * The UTF-8 bytes are gzipped and then Base64-encoded so the result fits a string field; the
     * buffer size is only an initial capacity.
     */
    private fun zip(jsonContent: String): String {
        val compressed = jsonContent.let {
            val out = ByteArrayOutputStream(it.length)
            // Closing the gzip stream through use writes its trailer, so the bytes are read only
            // after the block ends.
            GZIPOutputStream(out).use { gzip ->
                gzip.write(it.toByteArray(StandardCharsets.UTF_8))
            }
            out.toByteArray()
        }
        return Base64.getEncoder().encodeToString(compressed)
    }

    /**
     * Reverses zip: Base64-decodes, gunzips the whole stream and decodes the bytes as UTF-8.
     */
    private fun unzip(blob: String): String {
        val decoded = Base64.getDecoder().decode(blob)
        return ByteArrayOutputStream().also { out ->
            GZIPInputStream(decoded.inputStream()).use { gzip ->
                gzip.copyTo(out)
            }
        }.toString(StandardCharsets.UTF_8.displayName())
    }

    /**
     * Null and empty content are both stored as null, so an empty string reads back as null.
     */
    private fun nullableZip(jsonContent: String?) = if (jsonContent.isNullOrEmpty()) null else zip(jsonContent)

    private fun nullableUnzip(blob: String?) = if (blob.isNullOrEmpty()) null else unzip(blob)
}
