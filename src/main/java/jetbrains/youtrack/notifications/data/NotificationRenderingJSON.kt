package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty

/**
 * The rendered output of a notification. Built from data, or with every field null when data is
 * null (the Jackson constructor below), which then fills the fields from the stored JSON.
 */
class NotificationRenderingJSON(data: NotificationData?) {

    val subject: String? = data?.get(subjectNotificationProperty)
    val htmlBody: String? = data?.get(htmlBodyNotificationProperty)
    val textBody: String? = data?.get(textBodyNotificationProperty)

    @JsonCreator
    constructor() : this(null)
}
