package jetbrains.youtrack.notifications.durability

import javax.annotation.PostConstruct
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.youtrack.notifications.analyzer.AnalyzerJobFactory
import jetbrains.youtrack.notifications.analyzer.NotificationAnalyzerExceptionHandler
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Runs the chain of analysis durability jobs: each one groups the events recorded since the
 * previous one into merges and hands every merge to the analyzer job of its container type. The
 * analyzer jobs run one at a time on their own processor, so a long analysis does not hold up the
 * chain.
 */
@Component("issueAnalysisDurabilityJobProcessor")
class IssueAnalysisDurabilityJobProcessor : DurabilityJobProcessor("IssueAnalysisDurability") {

    @Autowired
    lateinit var analyzerJobFactories: List<AnalyzerJobFactory>

    /**
     * A failed analyzer job is logged and its events are released by the exception handler.
     */
    val analyzerJobProcessor = JobProcessor("NotificationAnalyzer")

    override val title: String get() = "AD"

    @PostConstruct
    fun startAnalyzer() {
        analyzerJobProcessor.exceptionHandler = NotificationAnalyzerExceptionHandler()
        analyzerJobProcessor.start()
    }

    override fun finish() {
        analyzerJobProcessor.finish()
        super.finish()
    }

    fun findAnalyzerJobFactory(containerEntityType: String): AnalyzerJobFactory? =
        analyzerJobFactories.firstOrNull { it.getContainerEntityType() == containerEntityType }

    override fun isApplicable(oldJob: Job): Boolean = oldJob is IssueAnalysisDurabilityJob

    override fun createDurabilityJob(id: Long): DurabilityJob = IssueAnalysisDurabilityJob(this, id)
}
