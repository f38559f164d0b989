// Stand-in for the host application's start: builds the module's Spring context and does the host's part at start
// (refactorings, lifecycle listeners, JMX export, cron schedules), then runs until stopped.
package jetbrains.youtrack.start

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.scheduling.LocalCronScheduling
import mu.KotlinLogging
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger
import java.lang.management.ManagementFactory
import javax.management.ObjectName

private val logger = KotlinLogging.logger {}

fun start(): AnnotationConfigApplicationContext {
    val context = AnnotationConfigApplicationContext()
    ServiceLocator.applicationContext = context
    context.register(HostConfiguration::class.java)
    context.scan("jetbrains.youtrack.notifications")
    context.refresh()
    logger.info { "Context up: ${context.beanDefinitionCount} beans" }

    for (list in context.getBeansOfType(RefactoringList::class.java).values) {
        for (refactoring in list.refactorings) {
            if (transactional { refactoring.shouldApply() }) {
                transactional { refactoring.apply() }
                logger.info { "Applied refactoring ${refactoring.name}" }
            }
        }
    }

    for (listener in context.getBeansOfType(AppLifecycleListener::class.java).values) {
        listener.start()
        logger.info { "Started ${listener.javaClass.simpleName}" }
    }
    for (listener in context.getBeansOfType(AppLifecycleListenerAdapter::class.java).values) {
        listener.javaClass.methods.firstOrNull { it.name == "start" && it.parameterCount == 0 }?.let {
            it.invoke(listener)
            logger.info { "Started ${listener.javaClass.simpleName}" }
        }
    }

    ManagementFactory.getPlatformMBeanServer().queryNames(ObjectName("jetbrains.youtrack*:*"), null)
        .forEach { logger.info { "JMX bean exported: $it" } }

    val scheduler = context.getBean(ThreadPoolTaskScheduler::class.java)
    for (task in context.getBeansOfType(LocalCronScheduling::class.java).values) {
        scheduler.schedule({ if (task.shouldExecute()) task.execute() }, CronTrigger(task.cron))
        logger.info { "Scheduled ${task.javaClass.simpleName} at cron '${task.cron}'" }
    }
    return context
}

fun main() {
    val context = start()
    Runtime.getRuntime().addShutdownHook(Thread { context.close() })
    logger.info { "Module started; stop with Ctrl-C" }
    Thread.currentThread().join()
}
