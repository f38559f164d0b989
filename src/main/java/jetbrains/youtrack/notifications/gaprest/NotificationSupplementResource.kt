/*
 * Publishes NotificationSupplement as a singleton root REST resource under
 * admin/notificationSupplement.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import kotlin.reflect.KClass

@Path("admin/notificationSupplement")
class NotificationSupplementResource : SingletonRootEntityResource<NotificationSupplement>, DelegateBasedSubResourceGetter<NotificationSupplement> {
    override val baseType: KClass<out NotificationSupplement> get() = NotificationSupplement::class

    /**
     * Each call returns a fresh NotificationSupplement instance.
     */
    override fun doGet() = NotificationSupplement()
}
