/*
 * Turns pre-rendered NotificationData into a serializable message notification, copying subject,
 * header and project and reducing the body to plain text. Each property reads through a nullable
 * data source, so the no-argument constructor gives an object whose data fields are all null.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.sending.plainTextUtil

class PreRenderedNotificationJSON(data: NotificationData?) : RootNotification() {

    val subject: String? = data?.get(subjectNotificationProperty)
    override val header: String? = data?.get(headerNotificationProperty)
    /**
     * The text body is preferred and the HTML body is used only when the text body is absent;
     * either one is passed through toPlainText.
     */
    val body: String? = (data?.get(textBodyNotificationProperty)
            ?: data?.get(htmlBodyNotificationProperty))?.let {
        plainTextUtil.toPlainText(it)
    }
    var text: String? = null
        private set
    val project: ProjectJSON? = data?.get(projectNotificationProperty)?.let { ProjectJSON(it) }

    val type: String = "message"

    /**
     * Jackson's entry point, which passes null so every data-derived property starts as null.
     */
    @JsonCreator
    constructor() : this(null)
}
