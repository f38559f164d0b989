/*
 * Serves the admin/analysisDurability REST path as a single root entity. Each GET looks up the
 * stored notification durability record and wraps it in a new AnalysisDurability view for the
 * response.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import kotlin.reflect.KClass
import org.springframework.stereotype.Component

@Path("admin/analysisDurability")
@Component
class AnalysisDurabilityResources : SingletonRootEntityResource<AnalysisDurability> {

    /**
     * Tells the framework which type this resource returns.
     */
    override val baseType : KClass<out AnalysisDurability> = AnalysisDurability::class

    override fun doGet(): AnalysisDurability? {
        return XodusDatabase.wrap(AnalysisDurability::class.java, XdNotificationDurability.get().entity)
    }
}
