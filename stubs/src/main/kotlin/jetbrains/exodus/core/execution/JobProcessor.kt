// Stand-in for the maker's job execution (jetbrains.exodus.core.execution): a single-thread processor with a queue, delayed jobs and an exception handler.
package jetbrains.exodus.core.execution

import java.util.PriorityQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.slf4j.LoggerFactory

abstract class Job {
    @Volatile private var startedAt = 0L

    fun getStartedAt(): Long = startedAt

    abstract fun execute()

    internal fun run() {
        startedAt = System.currentTimeMillis()
        execute()
    }
}

interface JobProcessorExceptionHandler {
    fun handle(processor: JobProcessor, job: Job, t: Throwable)
}

open class JobProcessor(val name: String) {
    private class Timed(val at: Long, val seq: Long, val job: Job)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val jobs = ArrayDeque<Job>()
    private val timed = PriorityQueue<Timed>(compareBy<Timed>({ it.at }, { it.seq }))
    private var seq = 0L
    private var thread: Thread? = null
    @Volatile private var finished = false

    var exceptionHandler: JobProcessorExceptionHandler? = null

    @Volatile var currentJob: Job? = null
        private set

    /** Queues the job unless an equal job already waits; returns whether it was queued. */
    open fun queue(job: Job): Boolean = lock.withLock {
        if (finished || job in jobs) return false
        jobs.addLast(job)
        changed.signalAll()
        true
    }

    /** Queues the job to run after the given delay in milliseconds. */
    open fun queueIn(job: Job, millis: Long): Job = lock.withLock {
        if (!finished) {
            timed.add(Timed(System.currentTimeMillis() + millis, seq++, job))
            changed.signalAll()
        }
        job
    }

    fun pendingJobs(): Int = lock.withLock { jobs.size }

    fun pendingTimedJobs(): Int = lock.withLock { timed.size }

    open fun start() {
        lock.withLock {
            if (thread != null || finished) return
            thread = Thread(::loop, name).apply { isDaemon = true; start() }
        }
    }

    open fun finish() {
        lock.withLock {
            finished = true
            jobs.clear()
            timed.clear()
            changed.signalAll()
        }
    }

    protected open fun beforeProcessingJob(job: Job) {}

    protected open fun afterProcessingJob(job: Job) {}

    private fun next(): Job? = lock.withLock {
        while (!finished) {
            val now = System.currentTimeMillis()
            while (timed.isNotEmpty() && timed.peek().at <= now) jobs.addLast(timed.poll().job)
            if (jobs.isNotEmpty()) return jobs.removeFirst().also { currentJob = it }
            if (timed.isEmpty()) changed.await() else changed.await(timed.peek().at - now, TimeUnit.MILLISECONDS)
        }
        null
    }

    private val logger = LoggerFactory.getLogger(JobProcessor::class.java)

    private fun loop() {
        while (true) {
            val job = next() ?: return
            try {
                beforeProcessingJob(job)
                job.run()
            } catch (t: Throwable) {
                val handler = exceptionHandler
                if (handler == null) logger.error("$name: job $job failed", t)
                else try { handler.handle(this, job, t) } catch (e: Throwable) { logger.error("$name: exception handler failed", e) }
            }
            try {
                afterProcessingJob(job)
            } catch (t: Throwable) {
                logger.error("$name: after processing $job", t)
            } finally {
                currentJob = null
            }
        }
    }
}
