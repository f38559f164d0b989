// Stand-in for the host application's singleton REST resource (jetbrains.gap.resource.components.impl): GET and POST of the one entity doGet() returns, with its access checks.
package jetbrains.gap.resource.components.impl

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.legacy.transactional
import kotlin.reflect.KClass

interface SingletonRootEntityResource<T : Entity> : Resource<T> {
    val baseType: KClass<out T>

    fun doGet(): T?

    /** The entity, when the caller may read it. */
    fun getEntity(): Entity = transactional {
        val entity = doGet() ?: throw NotFoundException("${baseType.simpleName} not found")
        if (entity is Secured && !entity.canAccess()) throw ForbiddenException("${baseType.simpleName} is not accessible")
        entity
    }

    /** Applies the sent fields to the entity, when the caller may update it, and returns it. */
    fun post(entity: Entity?): Entity = transactional {
        if (entity == null) throw BadRequestException("No entity sent")
        val target = getEntity()
        if (target is Secured && !target.canUpdate()) throw ForbiddenException("${baseType.simpleName} cannot be updated")
        target.updateFrom(entity)
        target
    }
}
