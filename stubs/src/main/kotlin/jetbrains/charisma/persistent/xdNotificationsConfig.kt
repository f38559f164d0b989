// Stand-in for the host application's notification settings (jetbrains.charisma.persistent): plain settable values.
package jetbrains.charisma.persistent

class NotificationsConfig {
    @Volatile var enablePersistentNotifications: Boolean = false
    @Volatile var enableRestNotifications: Boolean = false
    @Volatile var defaultSmtp: Boolean = false
    @Volatile var defaultJabber: Boolean = false
}

val xdNotificationsConfig = NotificationsConfig()
