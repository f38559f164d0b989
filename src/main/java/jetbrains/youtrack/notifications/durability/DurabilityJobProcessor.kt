/*
 * Runs durability jobs on a single thread and keeps them recurring. After each job, the processor
 * queues a successor when the subclass accepts the finished job, delayed by timeout counted from
 * that job's start. init runs after construction, installs the exception handler and starts the
 * processor, and queueFirst seeds the chain using startDelay. A stop flag blocks all further
 * scheduling, and startDurability resumes the chain only when nothing is running or pending.
 */
package jetbrains.youtrack.notifications.durability

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import jetbrains.exodus.core.execution.Job
import mu.KLoggable
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

abstract class DurabilityJobProcessor(key: String) : BeanContainerAwareSingleThreadDelegatingJobProcessor(key) {

    companion object : KLoggable {
        override val logger = logger()

        private const val DEFAULT_TIMEOUT = 90000L
        private const val DEFAULT_START_DELAY = 0L
    }

    var startDelay =  DEFAULT_START_DELAY
        set(value) {
            logger.info  {"$title start delay was changed: $field -> $value" }
            field = value
        }

    var timeout =  DEFAULT_TIMEOUT
        set(value) {
            logger.info  {"$title timeout was changed: $field -> $value" }
            field = value
        }

    abstract val title: String

    @PostConstruct
    fun init() {
        exceptionHandler = DurabilityExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }

    /**
     * A job that isApplicable rejects ends the chain until something queues a job again.
     */
    override fun afterProcessingJob(job: Job) {
        if (isApplicable(job)) {
            queueNext(job)
        }
        super.afterProcessingJob(job)
    }

    abstract fun isApplicable(oldJob: Job): Boolean

    abstract fun createDurabilityJob(id: Long): DurabilityJob

    open fun getFirstTimeout(): Long = startDelay

    open fun getNextTimeout(): Long = timeout

    open fun queueFirst() {
        queueInNotLaterAfter(null, getFirstTimeout())
    }

    open fun queueNext(oldJob: Job? = null) {
        queueInNotLaterAfter(oldJob, getNextTimeout())
    }

    private fun queueInNotLaterAfter(oldJob: Job?, delay: Long) {
        if (isStopped) {
            logger.info { "$title is stopped, next durable job was not scheduled"  }
        } else {
            // Example: a job that started at 1000, with a delay of 90000 and now at 50000, gives
            // nextStartAt 91000 and a wait of 41000. If the job outlasted the delay, the wait
            // clamps to 0 and the next job runs at once. With no old job, the delay counts from
            // now.
            val now = System.currentTimeMillis()
            val lastStartAt: Long = oldJob?.getStartedAt() ?: now
            val nextStartAt = lastStartAt + delay
            val nextStartIn: Long = Math.max(nextStartAt - now, 0L)
            // The new job's id is the current time in milliseconds.
            queueIn(createDurabilityJob(now), nextStartIn)
            logger.debug { "$title scheduled next job to run in $nextStartIn millis, at ${if (nextStartIn == 0L) "~$now" else "$nextStartAt"}"  }
        }
    }

    /**
     * Set by stopDurability and cleared by startDurability; while it is set, queueFirst and
     * queueNext only log.
     */
    private var stoppedDurability = false

    val isStopped: Boolean
        get() = stoppedDurability

    fun stopDurability(reason: String) {
        if (!stoppedDurability) {
            stoppedDurability = true
            logger.info { "$title was stopped due to $reason"  }
        }
    }

    fun startDurability() {
        if (stoppedDurability) {
            stoppedDurability = false
            // Queues only when idle, so a restart never adds a second chain beside a running or
            // pending job.
            if (currentJob == null && pendingTimedJobs() == 0) {
                queueNext()
            }
            logger.info { "$title was started"  }
        }
    }
}
