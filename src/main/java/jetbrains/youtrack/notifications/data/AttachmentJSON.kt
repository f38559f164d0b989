package jetbrains.youtrack.notifications.data

/**
 * id is the entity id of the attachment; url is relative and signed.
 */
class AttachmentJSON(val name: String?, val id: String, val url: String?)
