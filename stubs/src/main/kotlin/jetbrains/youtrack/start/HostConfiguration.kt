// Stand-in for the host application's Spring configuration: the host beans that the module autowires or looks up
// through ServiceLocator, plus the host's JMX exporter and scheduler.
package jetbrains.youtrack.start

import jetbrains.charisma.parser.search.MeUserAnalyzer
import jetbrains.charisma.persistence.user.DefaultAvatarUrlHolder
import jetbrains.charisma.watchfolder.DefaultSavedQueriesContainer
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.parser.Parser
import jetbrains.youtrack.api.parser.PredefinedField
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import jetbrains.youtrack.event.category.EventCategoryBeans
import jetbrains.youtrack.event.refactoring.reusable.EventRecoveryInit
import jetbrains.youtrack.service.OutboundConnectionManager
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.jmx.support.RegistrationPolicy
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler

@Configuration
@Import(EventCategoryBeans::class)
class HostConfiguration {
    @Bean fun parser() = Parser()
    @Bean fun valueResolver() = ValueResolver()
    @Bean fun valueResolverFactory() = ValueResolverFactory()
    @Bean fun meUserAnalyzer() = MeUserAnalyzer()
    @Bean fun savedQueriesProvider() = DefaultSavedQueriesContainer()
    @Bean fun defaultAvatarUrl() = DefaultAvatarUrlHolder()
    @Bean fun outboundConnectionManager() = OutboundConnectionManager()
    @Bean fun eventRecoveryInit() = EventRecoveryInit()
    @Bean fun predefinedFieldSummary() = PredefinedField("Summary")
    @Bean fun predefinedFieldDescription() = PredefinedField("Description")

    /** The granular notification scheme flag, from the system property of the same name. */
    @Bean fun enableGranularSchemeFeatureFlag() =
        FeatureFlag().apply { isEnabled = System.getProperty("enableGranularSchemeFeatureFlag").toBoolean() }

    /** Exports the module's @ManagedResource beans to the platform MBean server. */
    @Bean fun mbeanExporter() = AnnotationMBeanExporter().apply {
        setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING)
    }

    @Bean fun hostScheduler() = ThreadPoolTaskScheduler().apply { setThreadNamePrefix("host-scheduler-") }
}
