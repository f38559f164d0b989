/*
 * Each read fetches the bean named eventNotificationMapper from the service locator, cast to
 * EventNotificationMapperDispatch.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.springframework.configuration.runtime.ServiceLocator

val eventNotificationMapper: EventNotificationMapperDispatch
    get() = ServiceLocator.getBean("eventNotificationMapper") as EventNotificationMapperDispatch
