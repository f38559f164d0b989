// Stand-in for the host application's read-only element resource (jetbrains.gap.resource.components.impl.delegate): serves one entity when the caller may read it.
package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

open class ReadOnlyEntityWithSubResources(private val entity: Entity) {
    fun getEntity(): Entity {
        if (entity is Secured && !entity.canAccess()) throw ForbiddenException()
        return entity
    }
}
