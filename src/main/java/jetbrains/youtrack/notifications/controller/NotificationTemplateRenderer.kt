package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.core.persistent.issue.XdProject
import org.springframework.stereotype.Service

/**
 * Renders a stored template, the project's own version if it has one.
 */
@Service("templateRenderer")
class NotificationTemplateRenderer : ContextualTemplateRenderer() {

    fun render(data: Map<String, Any?>, templateId: String, project: XdProject?): String =
            render(notificationConfigurationProvider.getConfiguration(project).getTemplate(templateId), data)
}
