package jetbrains.youtrack.notifications

import jetbrains.exodus.core.execution.JobProcessor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration(proxyBeanMethods = false)
class CleanupJobProcessorConfiguration {

    /**
     * Runs the cleanup of old persisted notifications off the scheduling thread.
     */
    @Bean("cleanupJobProcessor", destroyMethod = "finish")
    fun cleanupJobProcessor(): JobProcessor = JobProcessor("NotificationsCleanup").apply { start() }
}
