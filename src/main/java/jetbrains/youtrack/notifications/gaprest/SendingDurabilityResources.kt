/*
 * REST endpoint at admin/sendingDurability for the single sending-durability record. doGet wraps
 * the stored XdSendingDurability entity as the SendingDurability type named by baseType, and the
 * GET and POST handlers add the JAX-RS annotations while passing the work to the
 * SingletonRootEntityResource base.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.persistence.XdSendingDurability

import kotlin.reflect.KClass

import org.springframework.stereotype.Component

@Component
@Path("admin/sendingDurability")
open class SendingDurabilityResources : SingletonRootEntityResource<SendingDurability> {
    override val baseType: KClass<out SendingDurability>
        get() = SendingDurability::class

    /**
     * Each call fetches the record through XdSendingDurability.get() and wraps it in a new
     * SendingDurability view.
     */
    override fun doGet(): SendingDurability? =
            XodusDatabase.wrap(SendingDurability::class.java, XdSendingDurability.get().entity)

    @GET
    @Produces("application/json")
    override fun getEntity(): Entity = super.getEntity()

    @POST
    @Produces("application/json")
    override fun post(entity: Entity?): Entity = super.post(entity)
}
