package jetbrains.youtrack.notifications.durability

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Each of these looks its bean up by name on every call.
 */
fun getSendingDurabilityJobProcessor(): DurabilityJobProcessor =
        ServiceLocator.getBean("sendingDurabilityJobProcessor") as DurabilityJobProcessor

fun getIssueAnalysisDurabilityJobProcessor(): DurabilityJobProcessor =
        ServiceLocator.getBean("issueAnalysisDurabilityJobProcessor") as DurabilityJobProcessor
