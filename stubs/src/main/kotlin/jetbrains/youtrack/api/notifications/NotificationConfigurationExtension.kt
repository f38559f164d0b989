// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): a class whose static members templates reach under a name.
package jetbrains.youtrack.api.notifications

interface NotificationConfigurationExtension {
    val clazz: Class<*>
    val refName: String
}

abstract class StaticNotificationConfigurationExtension : NotificationConfigurationExtension {
    override lateinit var clazz: Class<*>
    override lateinit var refName: String
}
