// Stand-in for the host application's REST entity framework (jetbrains.gap.resource): entities, access checks and copying the fields a client sent.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1

abstract class Entity {
    // Values of fields kept on the instance itself (fields without a store entity behind them).
    internal val fieldValues = HashMap<String, Any?>()
    // Names of the fields set on this instance, e.g. by the client on an incoming entity.
    internal val setFields = HashSet<String>()

    // The store entity the fields are read from and written to; null keeps them on the instance.
    internal open val storeEntity: jetbrains.exodus.entitystore.Entity? get() = null

    // True while an entity that belongs to the store has none behind it (an incoming entity).
    internal open val detached: Boolean get() = false

    open fun updateFrom(that: Entity) {
        throw UnsupportedOperationException("${javaClass.simpleName} cannot be updated")
    }
}

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean = canAccess()
    fun canDelete(): Boolean = canUpdate()
}

interface Resource<T : Entity>

/** Copies the property from [that] to this entity when it was set on [that]. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> T.apply(that: Entity, property: KMutableProperty1<T, V>) {
    if (property.name in that.setFields) {
        property.set(this, property.get(that as T))
    }
}

class Applier<T : Entity>(private val target: T, private val source: Entity) {
    /** Copies the property when it was set on the source; the target must allow updates. */
    @Suppress("UNCHECKED_CAST")
    fun <V> propICanUpdate(property: () -> KMutableProperty1<T, V>) {
        val p = property()
        if (p.name !in source.setFields) return
        if (target is Secured && !target.canUpdate()) throw ForbiddenException("${p.name} cannot be updated")
        p.set(target, p.get(source as T))
    }
}

fun <T : Entity> T.apply(that: Entity, block: Applier<T>.() -> Unit) {
    Applier(this, that).block()
}
