package jetbrains.youtrack.notifications.controller

import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

/**
 * Hands out the FreeMarker configuration to render with: the default one without a project, and one
 * per project, whose own templates shadow the defaults.
 */
@Service("notificationConfigurationProvider")
class NotificationConfigurationProvider {

    @Autowired
    @Qualifier("defaultNotificationTemplateConfiguration")
    lateinit var defaultConfiguration: FreemarkerConfiguration

    private val projectConfigurations = ConcurrentHashMap<EntityId, FreemarkerConfiguration>()

    fun addProject(project: XdProject) {
        projectConfigurations[project.entityId] = ProjectBasedNotificationFreemarkerConfiguration(project)
    }

    /**
     * A project that was not registered yet is registered on first use.
     */
    fun getConfiguration(project: XdProject?): FreemarkerConfiguration =
            if (project == null) defaultConfiguration
            else projectConfigurations.computeIfAbsent(project.entityId) { ProjectBasedNotificationFreemarkerConfiguration(project) }
}

val notificationConfigurationProvider: NotificationConfigurationProvider
    get() = ServiceLocator.getBean("notificationConfigurationProvider") as NotificationConfigurationProvider
