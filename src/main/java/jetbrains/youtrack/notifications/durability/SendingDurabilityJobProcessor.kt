package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.execution.Job
import org.springframework.stereotype.Component

/**
 * Runs the chain of sending durability jobs: each one sends the notifications stored since the
 * previous one and queues the next.
 */
@Component("sendingDurabilityJobProcessor")
class SendingDurabilityJobProcessor : DurabilityJobProcessor("SendingDurability") {

    override val title: String get() = "SD"

    override fun isApplicable(oldJob: Job): Boolean = oldJob is SendingDurabilityJob

    override fun createDurabilityJob(id: Long): DurabilityJob = SendingDurabilityJob(id)
}
