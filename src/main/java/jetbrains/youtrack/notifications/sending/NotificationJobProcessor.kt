package jetbrains.youtrack.notifications.sending

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import mu.KLogging
import org.springframework.stereotype.Component

/**
 * Runs the notification jobs (one per notification and channel), one at a time.
 */
@Component("notificationJobProcessor")
class NotificationJobProcessor : JobProcessor("NotificationSender") {

    @PostConstruct
    override fun start() {
        super.start()
    }

    /**
     * Gives the queued jobs up to the configured time to be sent before the processor stops.
     */
    @PreDestroy
    override fun finish() {
        val until = System.currentTimeMillis() + NotificationJobProcessorUtils.timeToWait
        while ((pendingJobs() > 0 || currentJob != null) && System.currentTimeMillis() < until) {
            Thread.sleep(50)
        }
        if (pendingJobs() > 0) {
            logger.warn { "${pendingJobs()} notification jobs were not sent before stop" }
        }
        super.finish()
    }

    companion object : KLogging()
}

/**
 * The bean is looked up by name on every access.
 */
val notificationJobProcessor: JobProcessor
    get() = ServiceLocator.getBean("notificationJobProcessor") as JobProcessor
