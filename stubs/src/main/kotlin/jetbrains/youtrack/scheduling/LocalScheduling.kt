// Stand-in for the host application's scheduled tasks (jetbrains.youtrack.scheduling): a task the host's scheduler runs, by cron expression, when shouldExecute() allows.
package jetbrains.youtrack.scheduling

import mu.KLogging

abstract class LocalScheduling {
    abstract fun shouldExecute(): Boolean

    abstract fun execute()

    companion object : KLogging()
}

abstract class LocalCronScheduling : LocalScheduling() {
    /** Spring cron expression: second minute hour day-of-month month day-of-week. */
    abstract val cron: String
}
