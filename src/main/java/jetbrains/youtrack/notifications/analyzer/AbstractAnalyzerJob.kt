/*
 * Base for jobs that analyze one merged batch of events and persist the notification jobs the
 * analysis yields. execute does nothing but log in read-only mode; otherwise it re-installs the
 * current context for the run and calls analyze, handing the result to persist inside
 * applyWithRelease. applyWithRelease reads mergeDurability in a transaction, releases the merge
 * only when the action finishes without throwing, and releases the analyzed events in every case.
 * Subclasses supply analyze, mergeDurability and logInfo.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.ReadOnlyModeAware
import jetbrains.youtrack.notifications.persist.NotificationPersistJob
import jetbrains.youtrack.notifications.persistence.XdEventMergeDurability
import mu.KLogging

abstract class AbstractAnalyzerJob(protected val merge: EventMerge) : CharismaJob(merge.id) {
    override fun execute() {
        if (ReadOnlyModeAware.shouldSkipJob()) {
            logger.info { logInfo + " skipped due to read only mode activation" }
            return
        }

        val gapContext = ContextProvider.getContext()
        // Sets the context read just above; the finally block unsets it even when analysis or
        // persisting throws.
        ContextProvider.setContext(gapContext)
        try {
            logger.info { logInfo + " started" }
            applyWithRelease { persist(analyze()) }
        } finally {
            ContextProvider.unsetContext()
        }
    }

    fun persist(parcel: List<NotificationPersistJob>) {
        transactional {
            if (parcel.isNotEmpty()) {
                parcel.forEach { job ->
                    val id = job.persist()
                    // A null id from persist is logged as "-X", otherwise the new id appears in
                    // brackets.
                    val result = if (id != null) "-> [$id]" else "-X"
                    logger.info { "$logInfo persisted ${job.contentInfo} $result due to ${job.reasonInfo}" }
                }
            } else {
                logger.info { "$logInfo didn't persist any notification job" }
            }
        }
    }

    //persist notifications with event durability release
    fun applyWithRelease(action: () -> Unit) {
        val durability = transactional { mergeDurability }
        try {
            action()
            // Skipped when action throws, so the merge is not released; the events are still
            // released below.
            transactional { durability.releaseMerge(merge) }
        } finally {
            durability.releaseAnalyzedEvents(merge)
        }
    }

    protected fun shouldNotify(recipient: XdUser, sender: XdUser): Boolean {
        // Banned recipients are never notified; a sender is notified of their own change only if
        // their notifications profile opts in.
        return !recipient.banned &&
                (recipient != sender || userProfileService.getNotificationsProfile(recipient).isNotifyOnOwnChanges)
    }

    protected abstract val mergeDurability: XdEventMergeDurability

    abstract val logInfo: String

    protected abstract fun analyze(): List<NotificationPersistJob>

    companion object : KLogging()
}
