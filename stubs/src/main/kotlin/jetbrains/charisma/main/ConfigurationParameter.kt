// Stand-in for the host application's start parameters (jetbrains.charisma.main): read from system properties.
package jetbrains.charisma.main

enum class ConfigurationParameter(vararg val key: String) {
    ENABLE_NOTIFICATION_REST("notifications.rest.enable"),
    ENABLE_PERSISTENT_NOTIFICATIONS("notifications.persistent.enable"),
    DISABLE_NOTIFICATIONS("notifications.disable");

    companion object {
        fun getParameter(name: String): String? = System.getProperty(name)
    }
}
