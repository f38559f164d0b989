// Stand-in for the host application's store job (jetbrains.charisma.persistent): a job processor Job identified by its key, so the same key is not queued twice.
package jetbrains.charisma.persistent

import jetbrains.exodus.core.execution.Job

abstract class CharismaJob(private val key: Any?) : Job() {
    /**
     * Queues the job on its processor; a job that knows its processor overrides this.
     */
    open fun schedule() {
        throw UnsupportedOperationException("$this names no job processor")
    }

    override fun equals(other: Any?): Boolean = other is CharismaJob && other.javaClass == javaClass && other.key == key

    override fun hashCode(): Int = javaClass.hashCode() * 31 + (key?.hashCode() ?: 0)

    override fun toString(): String = "${javaClass.name}[$key]"
}
