/*
 * Base for queued notification jobs. schedule hands the job to the notification job processor, and
 * execute later runs sendNotification in one transaction and handleNotificationSent in a second,
 * but only when sending returned true. Subclasses supply contentInfo, recipientInfo and channelId,
 * which the log helpers format into a single line.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.persistent.CharismaJob
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.legacy.transactionalReadonly
import jetbrains.youtrack.notifications.ReadOnlyModeAware

import mu.KLogging

abstract class NotificationJob(id: Any) : CharismaJob(id) {
    protected abstract fun sendNotification(): Boolean
    protected open fun handleNotificationSent() {}
    open fun merge(oldJob: NotificationJob) {}

    /**
     * Jobs are dropped with only an info log while read-only mode holds.
     */
    override fun execute() {
        if (shouldSkip()) {
            logger.info { "$contentInfo skipped due to read only mode activation" }
            return
        }

        // The thread is added to the rule engine's ignore set only if not already in it, before
        // any sending work starts.
        if (!ruleEngine.isIgnoreThread) {
            ruleEngine.addIgnoreThread()
        }

        try {
            // The follow-up gets its own transaction after the send transaction finishes, so it
            // never runs when sendNotification returns false or throws.
            if (transactional { sendNotification() }) {
                transactional { handleNotificationSent() }
            }
        } catch (e: Exception) {
            transactionalReadonly {
                // In safe mode a failure is only logged and execute returns normally; otherwise
                // the exception propagates to the caller.
                if (NotificationJobProcessorUtils.safeMode) {
                    logFailure(e)
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Jobs are not sent while read-only mode is active.
     */
    private fun shouldSkip(): Boolean {
        return ReadOnlyModeAware.shouldSkipJob()
    }

    override fun schedule() {
        notificationJobProcessor.queue(this)
    }

    abstract val contentInfo: String
    abstract val recipientInfo: String
    abstract val channelId: String

    protected fun logSuccess() {
        logger.info { "$contentInfo -> [$recipientInfo:$channelId]" }
    }

    protected fun logFailure(e: Exception) {
        logger.error(e) { "$contentInfo -X [$recipientInfo:$channelId]" }
    }

    protected fun logWarning(cause: String) {
        logger.warn { "$contentInfo -X [$recipientInfo:$channelId] : $cause" }
    }

    companion object : KLogging()
}
