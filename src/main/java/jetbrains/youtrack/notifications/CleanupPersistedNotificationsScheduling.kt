/*
 * Deletes persisted user and open notifications older than two weeks once a day, only while
 * persistent notifications are enabled in the notifications config. The scheduler asks
 * shouldExecute, then calls execute, which reads the current domain name and queues a job on the
 * injected processor instead of deleting inline. That job computes one cutoff and clears both
 * notification types in turn, each inside its own transaction, deleting matches through
 * processInBatchesReducingSequence.
 */
package jetbrains.youtrack.notifications

import java.util.Random
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.scheduling.LocalScheduling
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.filter
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component @LocalScoped
class CleanupPersistedNotificationsScheduling : LocalCronScheduling() {
    @Autowired private lateinit var cleanupJobProcessor: JobProcessor

    // daily run at a randomly chosen minute and hour
    override val cron: String by lazy(LazyThreadSafetyMode.NONE) {
        "0 ${random.nextInt(60)} ${random.nextInt(24)} * * ?"
    }

    override fun shouldExecute(): Boolean {
        return xdNotificationsConfig.enablePersistentNotifications
    }

    override fun execute() {
        // Read once before queuing, so the job and its log lines use the domain current at
        // scheduling time.
        val domain = domainName
        cleanupJobProcessor.queue(object : CharismaJob(domain) {
            override fun execute() {
                // One cutoff serves both types; a run at 12:00 removes entries stamped more than
                // 14 days before 12:00.
                val startingFrom = DateTime().minusWeeks(2)
                clearStartingFrom(XdUserNotification, domain, startingFrom)
                clearStartingFrom(XdOpenNotification, domain, startingFrom)
            }
        })
    }

    private fun <T : XdNotification> clearStartingFrom(entityType: XdEntityType<T>, domain: String, startingFrom: DateTime) {
        LocalScheduling.logger.debug { "Clearing ${entityType.entityType} notifications of $domain older than $startingFrom" }
        transactional {
            entityType.filter {
                // Strict comparison on epoch millis: a notification stamped exactly at the cutoff
                // is kept.
                lt(it.timestamp, startingFrom.millis)
            }.processInBatchesReducingSequence { entity -> entity.delete() }
        }
        LocalScheduling.logger.debug { "Cleared ${entityType.entityType} notifications of $domain" }
    }

    companion object {
        /**
         * Shared across instances, but each instance's lazy cron draws its minute and hour only
         * once, on first access.
         */
        private val random = Random()
    }
}
